/*
 * Looks up single properties from files in the app's assets through one shared instance. instance
 * stores the given context on that instance, and each getProperty call reopens the asset and loads
 * it into the same Properties object, so keys from earlier loads of other files remain present.
 */
package pl.com.fenvovex.fhome.db.util.properties;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class AssetsPropertyReader {

	private static final String TAG = AssetsPropertyReader.class.getSimpleName();

	private Properties properties = new Properties();
	private Context context;
	private static final AssetsPropertyReader INSTANCE = new AssetsPropertyReader();

	public static AssetsPropertyReader instance(Context context) {
		INSTANCE.context = context;
		return INSTANCE;
	}

	private AssetsPropertyReader() {
	}

	public String getProperty(AssetsPropertiesFile source, String name) {
		Properties properties = getProperties(source);
		return properties != null ? properties.getProperty(name) : null;
	}

	private Properties getProperties(AssetsPropertiesFile source) {
		try {
			AssetManager assetManager = context.getAssets();
			InputStream inputStream = assetManager.open(source.getFileName());
			try {
				properties.load(inputStream);
			} finally {
				inputStream.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "error while reading properties from assets", e);
			// A failed open or load makes getProperty return null rather than throw.
			return null;
		}
		return properties;
	}
}
