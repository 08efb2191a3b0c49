/*
 * Appends text lines to log.txt in the app's private files directory, opening and closing the file
 * on each call.
 */
package com.brilelor.universalcropper.instruments;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Appends lines to the app's log file, files/log.txt.
 */
public class LogUtil {

    private final File logFile;

    public LogUtil(Context context) {
        logFile = new File(context.getFilesDir(), "log.txt");
    }

    public void appendLog(String text) {
        // The true flag appends instead of truncating; an IOException is only printed, so callers
        // never see a failed write.
        try (FileWriter writer = new FileWriter(logFile, true)) {
            writer.append(text).append('\n');
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
