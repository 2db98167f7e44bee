/*
 * Deletes every file handled by FileService in one static cleanup step.
 */
package pl.fenvovex.fhome.radio.managers;

import pl.com.fenvovex.fhome.db.service.FileService;

public class ApplicationCleanupManager {

	public static void cleanup() {
		new FileService().deleteAllFiles();
	}
}
