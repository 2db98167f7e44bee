/*
 * Maps the orientation in the context's current resource configuration to the app's Orientation
 * type through Orientation.get.
 */
package pl.com.fenvovex.fhome.db.util;

import android.content.Context;

import pl.com.fenvovex.fhome.db.customtype.Orientation;

public class ConfigurationUtils {

	public static Orientation getCurrentOrientation(Context context) {
		return Orientation.get(context.getResources().getConfiguration().orientation);
	}
}
