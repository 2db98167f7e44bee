/*
 * Maps a cloud client error to a string resource id for display. The error's message is compared
 * case-insensitively against code names first. Only when no message matches and the status is
 * non-empty is the status compared against the same names. Anything else falls back to the generic
 * cloud error text.
 */
package com.fenvovex.fhomeradio.common.utils;

import com.fenvovex.fhomeradio.common.R;

import pl.minebex.websocketcloudclient.CloudError;
import pl.minebex.websocketcloudclient.CloudError.Code;

public class CloudErrorUtils {

	/**
	 * Expects a non-null message, since equalsIgnoreCase is called on it directly; the status may
	 * be null or empty. Example: message "Denied" with status "resource_not_connected" misses
	 * every message check, then matches RESOURCE_NOT_CONNECTED in the status block.
	 */
	public static int getTextForError(CloudError error) {
		if (error.getMessage().equalsIgnoreCase(Code.NOT_FOUND_UNIQUE_ID.name())) {
			return R.string.cloud_error_not_found_unique_id;
		} else if (error.getMessage().equalsIgnoreCase(Code.RESOURCE_NOT_CONNECTED.name())) {
			return R.string.cloud_error_resource_not_connected;
		} else if (error.getMessage().equalsIgnoreCase(Code.ACCOUNT_NOT_ACTIVATED.name())) {
			return R.string.cloud_error_account_not_activated;
		} else if (error.getMessage().equalsIgnoreCase(Code.ACCOUNT_BLOCKED.name())) {
			return R.string.cloud_error_account_blocked;
		} else if (error.getMessage().equalsIgnoreCase(Code.ACCOUNT_NOT_EXIST.name())) {
			return R.string.cloud_error_account_not_exist;
		} else if (error.getMessage().equalsIgnoreCase(Code.RESOURCE_NOT_RESPONSE.name())) {
			return R.string.cloud_error_resource_not_response;
		} else if (error.getMessage().equalsIgnoreCase(Code.INVALID_PASSWORD.name()) || error.getMessage().equalsIgnoreCase(Code.INVALID_LOGIN.name())) {
			return R.string.cloud_error_bad_login_or_password;
		} else if (error.getMessage().equalsIgnoreCase(Code.brute_force_protection_active.name())) {
			return R.string.cloud_error_brute_force_protection_active;
		} else if ((error.getStatus() != null) && (error.getStatus().length() > 0)) {
			if (error.getStatus().equalsIgnoreCase(Code.NOT_FOUND_UNIQUE_ID.name())) {
				return R.string.cloud_error_not_found_unique_id;
			} else if (error.getStatus().equalsIgnoreCase(Code.RESOURCE_NOT_CONNECTED.name())) {
				return R.string.cloud_error_resource_not_connected;
			} else if (error.getStatus().equalsIgnoreCase(Code.ACCOUNT_NOT_ACTIVATED.name())) {
				return R.string.cloud_error_account_not_activated;
			} else if (error.getStatus().equalsIgnoreCase(Code.ACCOUNT_BLOCKED.name())) {
				return R.string.cloud_error_account_blocked;
			} else if (error.getStatus().equalsIgnoreCase(Code.ACCOUNT_NOT_EXIST.name())) {
				return R.string.cloud_error_account_not_exist;
			} else if (error.getStatus().equalsIgnoreCase(Code.RESOURCE_NOT_RESPONSE.name())) {
				return R.string.cloud_error_resource_not_response;
			} else if (error.getStatus().equalsIgnoreCase(Code.INVALID_PASSWORD.name()) || error.getStatus().equalsIgnoreCase(Code.INVALID_LOGIN.name())) {
				return R.string.cloud_error_bad_login_or_password;
			} else if (error.getStatus().equalsIgnoreCase(Code.brute_force_protection_active.name())) {
				return R.string.cloud_error_brute_force_protection_active;
			}
		}

		// Reached when neither field names a known code, including a status that matches none of
		// the branches above.
		return R.string.cloud_error;
	}
}
