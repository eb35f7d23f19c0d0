/*
 * Static logging front end: each method builds an M4Log from a category, level, subcode and
 * message and hands it to one shared LogManager. The level helpers use category 0 with levels 0 to
 * 2, debug uses category 1, and the app helpers use category 2, level 0.
 */
package com.zallevio.model;

import com.zallevio.db.LogManager;

public final class AppLog {
    private static LogManager logMgr;

    /**
     * Must run before any logging or dump call, since logMgr starts null; repeated calls keep the
     * first manager.
     */
    public static void init() {
        if (logMgr == null) {
            logMgr = new LogManager();
        }
    }

    public static void logError(String msg) {
        logSys(2, msg);
    }

    public static void logWarn(String msg) {
        logSys(1, msg);
    }

    public static void log(String msg) {
        logSys(0, msg);
    }

    public static void logSys(int level, String msg) {
        M4Log data = new M4Log(0, level, 0,
                msg);
        logMgr.insert(data);
    }

    public static void log(int cat, int level, int sub, String msg) {
        M4Log data = new M4Log(cat, level, sub, msg);
        logMgr.insert(data);
    }

    public static void debug(String msg) {
        M4Log data = new M4Log(1, 0, 0,
                msg);

        logMgr.insert(data);
    }

    public static void logApp(String msg) {
        log(2, 0, 1, msg);
    }

    public static void appPerf(String msg) {
        log(2, 0, 2, msg);
    }

    public static void logApp(int sub, String msg) {
        log(2, 0, sub, msg);
    }

    public static String dump(){
    	return logMgr.dump();
    }
}
