/*
 * Names asset properties files; each constant's prefix plus the .properties suffix gives its file
 * name, so DB maps to db.properties.
 */
package pl.com.fenvovex.fhome.db.util.properties;

public enum AssetsPropertiesFile {

	DB("db");

	private static final String fileNamePostfix = ".properties";

	private final String fileNamePrefix;

	AssetsPropertiesFile(String fileNamePrefix) {
		this.fileNamePrefix = fileNamePrefix;
	}

	public String getFileName() {
		return fileNamePrefix + fileNamePostfix;
	}
}
