package com.selravo.notfall.log;

/**
 * Logging entry points of the app; in this build every call does nothing.
 */
public class AppLog {

    /**
     * Info-level entry.
     * @param tag The tag of the log
     * @param content The content of the log
     */
    public static void info(String tag, String content) {
    }

    /**
     * Verbose-level entry.
     * @param tag The tag of the log
     * @param content The content of the log
     */
    public static void verbose(String tag, String content) {
    }

    /**
     * Debug-level entry.
     * @param tag The tag of the log
     * @param content The content of the log
     */
    public static void debug(String tag, String content) {
    }

    /**
     * Warning-level entry.
     * @param tag The tag of the log
     * @param content The content of the log
     */
    public static void warn(String tag, String content) {
    }

    /**
     * Warning-level entry with the exception that was encountered.
     * @param tag The tag of the log
     * @param content The content of the log
     * @param e The exception to be added to the log
     */
    public static void warnWithException(String tag, String content, Exception e) {
    }

    /**
     * Error-level entry with the exception that was encountered.
     * @param tag The tag of the log
     * @param content The content of the log
     * @param e The exception to be added to the log
     */
    public static void error(String tag, String content, Exception e) {
    }

    /**
     * Error-level entry without an exception.
     * @param tag The tag of the log
     * @param content The content of the log
     */
    public static void error(String tag, String content) {
    }
}
