package com.fenvovex.fhomeradio.common.logcat;

import android.content.Context;
import android.util.Log;

import java.io.File;

public class Logcat {
    private final String FILE_NAME = "logcat.txt";
    private File logcatFile;
    private Context context;

    /**
     * Only resolves the target file under the app's files dir. Exceptions are swallowed, which
     * leaves logcatFile null.
     */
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
     * exec does not wait for logcat to finish, so the returned file may still be empty or partly
     * written.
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
            // -d dumps the current buffer and exits, -f writes to the file, and *:V includes every
            // tag at verbose level.
            Runtime.getRuntime().exec("logcat -df " + toDump + " *:V");

        } catch (Exception e) {
            Log.e("Logcat", "Unable to dump logs", e);
        }
    }

}
