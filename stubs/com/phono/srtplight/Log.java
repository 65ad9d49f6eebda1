/*
 * Stand-in for the srtplight logger (outside library, not served).
 * Levels: error 1, warn 2, info 3, debug 4, verb 5. Lines go to System.out
 * unless a LogFace is set.
 */
package com.phono.srtplight;

public final class Log {

    private static volatile int level = 1;
    private static volatile LogFace logger = null;

    private Log() {
    }

    public static void setLevel(int l) {
        level = l;
    }

    public static int getLevel() {
        return level;
    }

    public static void setLogger(LogFace l) {
        logger = l;
    }

    public static void error(String s) {
        if (level >= 1) {
            LogFace l = logger;
            if (l != null) {
                l.e(s);
            } else {
                System.out.println("ERROR " + s);
            }
        }
    }

    public static void warn(String s) {
        if (level >= 2) {
            LogFace l = logger;
            if (l != null) {
                l.w(s);
            } else {
                System.out.println("WARN " + s);
            }
        }
    }

    public static void info(String s) {
        if (level >= 3) {
            LogFace l = logger;
            if (l != null) {
                l.i(s);
            } else {
                System.out.println("INFO " + s);
            }
        }
    }

    public static void debug(String s) {
        if (level >= 4) {
            LogFace l = logger;
            if (l != null) {
                l.d(s);
            } else {
                System.out.println("DEBUG " + s);
            }
        }
    }

    public static void verb(String s) {
        if (level >= 5) {
            LogFace l = logger;
            if (l != null) {
                l.v(s);
            } else {
                System.out.println("VERB " + s);
            }
        }
    }
}
