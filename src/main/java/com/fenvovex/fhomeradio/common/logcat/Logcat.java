/*
 * Writes the device log buffer into logcat.txt in the app's internal files directory and returns
 * that file. capture deletes the old file first and then runs logcat synchronously, so the file
 * holds only the latest dump.
 */
package com.fenvovex.fhomeradio.common.logcat;

import android.content.Context;
import android.util.Log;

import java.io.File;

public class Logcat {
    private final String FILE_NAME = "logcat.txt";
    private File logcatFile;
    private Context context;

    public Logcat(Context context) {
        super();
        try {
            this.context = context;
            this.logcatFile = new File(context.getFilesDir(), FILE_NAME);
        } catch (Exception e) {
        }
    }


    private void delete() {
        if (logcatFile.exists()) {
            logcatFile.delete();
        }
    }

    /**
     * Waits for logcat to finish writing before the file is returned.
     */
    public File capture() {
        delete();
        dumpLogs(logcatFile);
        return logcatFile;
    }

    private void dumpLogs(File toFile){
        try {
            if (toFile.exists() == false) {
                toFile.createNewFile();
            }

            String toDump =	toFile.getAbsolutePath();
            // -d dumps the current buffer and exits instead of streaming, -f writes to the given
            // path, and *:V includes every tag at verbose level.
            Process process = Runtime.getRuntime().exec("logcat -df " + toDump + " *:V");
            try {
                // Closing stdin and then both output streams releases the process pipes; destroy
                // in finally runs even if waitFor is interrupted.
                process.getOutputStream().close();
                process.waitFor();
            } finally {
                process.getInputStream().close();
                process.getErrorStream().close();
                process.destroy();
            }

        } catch (Exception e) {
            // Failures are only logged; capture still returns the file, which may then be empty or
            // absent.
            Log.e("Logcat", "Unable to dump logs", e);
        }
    }

}
