/*
 * Logging calls whose bodies are all empty, so every call, setLevel included, returns without
 * recording anything. The five constants number severities from VERBOSE 0 up to ERROR 4.
 */
package xpod.longtooth;

public class Logger {

    public static final int VERBOSE = 0;
    public static final int DEBUG = 1;
    public static final int INFORM = 2;
    public static final int WARN = 3;
    public static final int ERROR = 4;

    public static void setLevel(int level, String title) {
    }

    public static void error(String title, String message, Throwable ex) {

    }

    public static void error(String title, String message) {

    }

    public static void inform(String title, String message, Throwable ex) {

    }

    public static void inform(String title, String message) {

    }

    public static void verbose(String title, String message) {

    }

    public static void warn(String title, String message) {

    }

    public static void debug(String title, String message) {

    }

}
