/*
 * Each call compares its level with the one given at construction. If the line passes, the file is
 * opened in append mode, one UTF-8 line with a millisecond time stamp is written, and the file is
 * closed again. Example: with level 3, info(line) and error(...) are written, but info(line, 4) is
 * not.
 */
package welredex.qanywhere.client.j2se.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Appends time-stamped lines to a log file. A line is written only when its level is at most the
 * logger's level (0 to 6, where 0 writes nothing and 6 writes everything).
 */
public class Logger {

    // info(String) logs at level 3 and error at level 1.
    private static final int INFO_LEVEL = 3;
    private static final int ERROR_LEVEL = 1;

    private String _file;

    private int _level;

    public Logger(String file, int level) {
        _file = file;
        _level = level;
    }

    public void info(String line) throws IOException {
        info(line, INFO_LEVEL);
    }

    public void info(String line, int level) throws IOException {
        if (level <= _level)
            write("INFO  " + line);
    }

    /**
     * The code goes in brackets after ERROR. Example: error("open failed", null, 42) writes "ERROR
     * [42] open failed" with no trailing text.
     */
    public void error(String line, String stackTrace, int code) throws IOException {
        if (ERROR_LEVEL <= _level)
            write("ERROR [" + code + "] " + line
                    + (stackTrace == null ? "" : " " + stackTrace));
    }

    /**
     * Without a file (LOG_LEVEL given but no LOG_FILE) nothing is written.
     */
    private synchronized void write(String line) throws IOException {
        if (_file == null)
            return;
        // The stamp is in local time with millisecond resolution.
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        Writer w = new OutputStreamWriter(new FileOutputStream(_file, true), "UTF-8");
        try {
            // Uses the platform line separator, so line endings depend on the system the logger
            // runs on.
            w.write(stamp + " " + line + System.getProperty("line.separator"));
        } finally {
            w.close();
        }
    }
}
