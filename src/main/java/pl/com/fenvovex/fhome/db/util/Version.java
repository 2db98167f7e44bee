/*
 * Wraps a dotted numeric version string and orders versions by their first three components. The
 * constructor puts in one default when given an empty string and a newer default when the string
 * is not digits separated by dots, so every instance holds a string of that form.
 */
package pl.com.fenvovex.fhome.db.util;

import android.text.TextUtils;
import android.util.Log;

public class Version implements Comparable<Version> {

	private static final String TAG = Version.class.getSimpleName();

	private static final String VERSION_SEPARATOR = "\\.";
	private static final String REGEX_NUMBER_AND_DOTS = "^\\d+(\\.\\d+)*$";

	public static final int LOWER = -1;
	public static final int HIGHER = 1;
	public static final int SAME = 0;

	private String version;

	public final String get() {
		return this.version;
	}

	public Version(String version) {
		if (TextUtils.isEmpty(version)) {
			Log.e(TAG, "version is null. Setting Constant.DEFAULT_HOMER_VERSION_CODE");
			version = Constant.DEFAULT_HOMER_VERSION_CODE;
		}
		if (!version.matches(REGEX_NUMBER_AND_DOTS)) {
			IllegalArgumentException e = new IllegalArgumentException("Invalid version format");
			Log.e(TAG, "Version checker", e);
			version = Constant.NEWER_HOMER_VERSION_CODE;
		}
		this.version = version;
	}

	@Override
	public int compareTo(Version that) {
		if (that == null)
			return HIGHER;
		String[] thisParts = this.get().split(VERSION_SEPARATOR);
		String[] thatParts = that.get().split(VERSION_SEPARATOR);
		int length = Math.max(thisParts.length, thatParts.length);
		for (int i = 0; i < length; i++) {
			if (i >= 3) {
				break;
			}
			float thisPart = i < thisParts.length ?
					Float.parseFloat(thisParts[i]) : 0;
			float thatPart = i < thatParts.length ?
					Float.parseFloat(thatParts[i]) : 0;
			if (thisPart < thatPart)
				return LOWER;
			if (thisPart > thatPart)
				return HIGHER;
		}
		return SAME;
	}

	@Override
	public boolean equals(Object that) {
		if (this == that) return true;
		if (that == null) return false;
		if (this.getClass() != that.getClass()) return false;
		return this.compareTo((Version) that) == Version.SAME;
	}
}
