/*
 * Checks whether a network connection's credentials are accepted by running the settings
 * resource's downloadTest request against it. The reply's status text is parsed as a number and
 * mapped to one of three outcomes on the caller's ResultListener. onFailed is called for the
 * invalid password code, onSuccess for any other code, including an unparsable one, and onError
 * when the request or response fails. The listener is invoked from inside the HTTP callback.
 */
package pl.fenvovex.fhome.radio.managers;

import android.util.Log;

import com.fenvovex.fhomeradio.common.CommonApplication;

import java.util.Map;

import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.com.fenvovex.fhome.rest.httpinterceptor.HttpRequestAdditionalParameters;
import pl.com.fenvovex.fhome.rest.httpinterceptor.hanlder.HomerHttpResponseStatusCode;
import pl.com.fenvovex.fhome.rest.model.BaseResponseBody;
import pl.com.fenvovex.fhome.rest.resource.HttpCallbackListener;
import pl.com.fenvovex.fhome.rest.resource.HttpStatus;

public class AuthenticationManager {
	
	private final String TAG = AuthenticationManager.class.getSimpleName();

	public interface ResultListener {
		
		void onSuccess();
		void onFailed();
		void onError(Throwable e);
	}
	
	/**
	 * A null listener is allowed; the check then still runs but only logs.
	 */
	public void checkAuthentication(NetworkConnection networkConnection, final ResultListener listener) {
		
		CommonApplication.getRestResourceManager().settingsResource().downloadTest(new HttpCallbackListener<BaseResponseBody>() {
			
			@Override
			public void onResponseSuccess(BaseResponseBody response, HttpStatus status, Map<String, Object> headers) {

				Log.d(TAG, String.format("authentication check - downloadTest success. response: [%s], status: [%s]", response, status.getMessage()));

				// 200 is assumed when the status text can not be parsed
				int statusCode = HomerHttpResponseStatusCode.OK;
				
				try {
					
					// A null or non-numeric status text throws NumberFormatException and keeps the
					// OK default; for example "abc" ends in onSuccess.
					statusCode = Integer.valueOf(response.getStatusText());
				} catch (NumberFormatException e) {
					Log.w(TAG, "authentication check - can not parse status code");
				}

				// 3001 means invalid credentials
				if (listener != null && statusCode == HomerHttpResponseStatusCode.INVALID_PASSWORD) {
					listener.onFailed();
				} else if (listener != null && statusCode != HomerHttpResponseStatusCode.INVALID_PASSWORD) {
					listener.onSuccess();
				}
			}
			
			@Override
			public void onResponseError(String message, Throwable error, HttpStatus status) {
				
				Log.e(TAG, String.format("authentication check - downloadTest response error. message: [%s], error: [%s], status: [%s]", 
						message, error!=null?error.getMessage():null, (status!=null ? status.getMessage() : null)));
				
				if (listener != null) {
					// The throwable may be null and is passed on unchanged.
					listener.onError(error);
				}
			}
			
			@Override
			public void onRequestError(String message, Throwable error) {
				
				Log.e(TAG, String.format("authentication check - downloadTest request error. message: [%s], error: [%s]", 
						message, error!=null?error.getMessage():null));
				
				if (listener != null) {
					listener.onError(error);
				}
			}
			
			@Override
			public Class<BaseResponseBody> getResponseClass() {
				return BaseResponseBody.class;
			}
		}, networkConnection, new HttpRequestAdditionalParameters.Builder().checkMaxRequestErrors(false).get());
		
	}
	
	
	

}
