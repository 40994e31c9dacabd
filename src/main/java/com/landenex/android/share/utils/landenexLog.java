/*
 * Static logger that sends each message to logcat and, once initLogFile has succeeded, also
 * appends it to a text file in the app's external storage. The public level methods pass a tag and
 * a level number from 1 (verbose) to 5 (error) to log. log splits long text, picks the matching
 * android.util.Log call and hands the rest to writeLogFile. Until initLogFile succeeds, logFile
 * stays null and writeLogFile returns at once. logFile and dateFormatter are shared static state
 * that is set together and cleared together.
 */
package com.landenex.android.share.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class landenexLog {
    private static final String TAG = "LANDENEX";
    private static final String NET_TAG = "LANDENEX-HTTP";
    public static boolean isDebug = true;

    private static SimpleDateFormat dateFormatter = null;
    private static File logFile = null;

    /**
     * Log on the debug level
     */
    public static void d(Object msg) {
        log(TAG, msg, 2);
    }

    /**
     * Log on the error level.
     */
    public static void e(Object msg) {
        log(TAG, msg, 5);
    }

    /**
     * Log on the information level.
     */
    public static void i(Object msg) {
        log(TAG, msg, 3);
    }

    public static void initLogFile(Context context) {
        if (logFile != null) {
            return;
        }

        try {
            // API 29 and later use the app-specific folder from getExternalFilesDir; older
            // releases build the matching Android/data/<package> path by hand under the external
            // storage root.
            if (Build.VERSION.SDK_INT >= 29) {
                logFile = new File(context.getExternalFilesDir(null), "landenex.log");
            } else {
                logFile = new File(Environment.getExternalStorageDirectory(), String.format("Android/data/%s/landenex.log", context.getPackageName()));
            }

            // A file left from an earlier run is deleted, so each process starts with an empty
            // log. A failed delete or create is only reported to logcat and does not stop setup.
            if (logFile.exists()) {
                if (!logFile.delete()) {
                    Log.e(TAG, "delete log file failed");
                }
            }

            if (!logFile.createNewFile()) {
                Log.e(TAG, "create new file failed");
            }

            dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
        } catch (Exception e) {
            // Clearing both fields keeps writeLogFile a no-op after a failed setup, so the
            // exception logged next goes to logcat only.
            logFile = null;
            dateFormatter = null;

            landenexLog.exception(e);
        }
    }

    /**
     * The log function of the exception.
     * Only print the error message and
     * the calling stack of the function
     */
    public static void exception(Exception exp) {
        // The message goes out at error level, followed by one error line per stack frame, each
        // numbered from 0 as "0:" followed by the frame text.
        log(TAG + " Exception:", exp.getLocalizedMessage(), 5);

        StackTraceElement[] stackTraceElements = exp.getStackTrace();
        for (int i = 0; i < stackTraceElements.length; ++i) {
            String callStack = String.format(Locale.getDefault(), "%d:", i) + stackTraceElements[i].toString();

            log(TAG + " stack", callStack, 5);
        }
    }

    /**
     * Log on the level <tt>level</tt> information.
     * Parts of the message beyond (2001 - tag length) characters
     * are logged ahead as separate error lines.
     */
    private static void log(String tag, Object msg, int level) {
        String finalMsg;

        if (msg == null) {
            finalMsg = "null";
        } else {
            finalMsg = msg.toString();

            // Example: tag "LANDENEX" has 8 characters, so each chunk is 1993 characters. A
            // 5000-character message logs two 1993-character chunks and keeps the last 1014
            // characters for the chosen level.
            int segmentSize = 2001 - tag.length();

            // Chunks split off here go to logcat at error level whatever level was requested, and
            // only the final remainder is written to the file.
            while (finalMsg.length() > segmentSize) {
                Log.e(tag, finalMsg.substring(0, segmentSize));

                finalMsg = finalMsg.substring(segmentSize);
            }
        }

        String kindStr;

        // Levels 3 and 4 write and return inside their own case; 1, 2, 5 and 6 break to the shared
        // write below; any other number is dropped without logging anything.
        switch (level) {
            case 3: {
                Log.i(tag, finalMsg);
                kindStr = "info";

                writeLogFile(kindStr, tag, finalMsg);

                return;
            }

            case 4: {
                Log.w(tag, finalMsg);
                kindStr = "info";

                writeLogFile(kindStr, tag, finalMsg);

                return;
            }

            case 5: {
                Log.e(tag, finalMsg);
                kindStr = "err";

                break;
            }

            case 2: {
                Log.d(tag, finalMsg);
                kindStr = "dbg";

                break;
            }

            case 1: {
                Log.v(tag, finalMsg);
                kindStr = "verb";

                break;
            }

            case 6: {
                Log.e(tag, finalMsg);
                kindStr = "exception";

                break;
            }

            default: {
                return;
            }
        }

        writeLogFile(kindStr, tag, finalMsg);
    }

    public static void net(Object msg) {
        log(NET_TAG, msg, 4);
    }

    /**
     * Log on the verbose level.
     */
    public static void v(Object msg) {
        log(TAG, msg, 1);
    }

    /**
     * Log on the warning level.
     */
    public static void w(Object msg) {
        log(TAG, msg, 4);
    }

    /**
     * Synchronized so lines from different threads do not interleave. Each call opens the file in
     * append mode, writes one UTF-8 line of time, tag and message separated by tabs, and closes
     * it.
     */
    private static synchronized void writeLogFile(String kindStr, String tag, String msg) {
        if (logFile == null) {
            return;
        }

        try {
            String fullMsg = String.format("%s\t%s\t%s\n", dateFormatter.format(new Date()), tag, msg);
            try (FileOutputStream fos = new FileOutputStream(logFile, true)) {
                fos.write(fullMsg.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            Log.e(TAG, "SAVE LOG FILE FAILED," + e.getLocalizedMessage());
            Log.e(tag, msg);
        }
    }
}
