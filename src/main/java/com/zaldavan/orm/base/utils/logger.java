/*
 * A static front end over android.util.Log that writes nothing unless the public debugFlag is
 * true. Most methods prefix the message with a caller description, found by walking the current
 * thread's stack. The walk skips native frames, Thread frames and this class's own frames, so the
 * first frame left is the code that called the logger. If no frame is left, only the message is
 * logged, and a null message becomes "".
 */
package com.zaldavan.orm.base.utils;

import android.util.Log;

/**
 * 系统日志工具类
 *
 */
public class logger {

    private static final String tag = "[log]";
    /**
     * The single instance exists only to run the stack walk. getFunctionName recreates it if it is
     * ever null.
     */
    private static logger sInstance = new logger();
    /**
     * Starts false, so all output stays off until some code sets it to true.
     */
    public static boolean debugFlag=false;

    private logger() {

    }

    public static void d(Object arg0) {
        if (debugFlag) {
            // The stack is captured only inside the flag check, so disabled calls cost no stack
            // walk.
            String method = getFunctionName();
            Log.d(tag,
                    method != null ? (method + " - " + arg0)
                            : (arg0 != null ? arg0.toString() : ""));
        }
    }

    public static void d(String arg0, Object arg1) {

        if (debugFlag) {
            String method = getFunctionName();
            Log.d(arg0, method != null ? (method + " - " + arg1)
                    : (arg1 != null ? arg1.toString() : ""));
        }
    }

    public static void e(Exception e) {
        if (debugFlag) {
            // A null exception logs an empty message instead of passing null into Log.
            if (e == null) {
                Log.e(tag, "");
            } else {
                Log.e(tag, "error", e);
            }
        }
    }

    public static void e(Object arg0) {
        if (debugFlag) {
            String method = getFunctionName();
            Log.e(tag,
                    method != null ? (method + " - " + arg0)
                            : (arg0 != null ? arg0.toString() : ""));
        }
    }

    /**
     * This parameter shadows the tag field, so the caller's tag is the one used.
     */
    public static void e(String tag, Object arg1) {

        if (debugFlag) {
            String method = getFunctionName();
            Log.e(tag, method != null ? (method + " - " + arg1)
                    : (arg1 != null ? arg1.toString() : ""));
        }
    }


    public static void e(String tag, String arg1, Throwable error) {

        if (debugFlag) {
            String method = getFunctionName();
            // method is concatenated even when null. Example output: "{Thread:main}[[ main:
            // A.java:5 f ]:] text" followed by a newline and the throwable's trace.
            Log.e(tag,
                    '{' + "Thread:" + Thread.currentThread().getName() + '}' + '['
                            + method + ":] " + arg1 + "\n",
                    error);
        }
    }

    public static void e(String arg1, Throwable error) {

        if (debugFlag) {
            String method = getFunctionName();
            Log.e(tag,
                    '{' + "Thread:" + Thread.currentThread().getName() + '}' + '['
                            + method + ":] " + arg1 + "\n",
                    error);
        }
    }

    private static String getFunctionName() {
        if (sInstance == null) {
            sInstance = new logger();
        }
        return sInstance.getName();
    }

    private String getName() {

        // The filters below drop the frames belonging to this capture and to this class.
        StackTraceElement[] st = Thread.currentThread().getStackTrace();

        if (st == null) {

            return null;

        }

        for (StackTraceElement element : st) {

            if (element.isNativeMethod())

                continue;

            if (element.getClassName().equals(Thread.class.getName()))

                continue;

            if (element.getClassName().equals(logger.class.getName()))

                continue;

            // Example result: "[ main: MainActivity.java:42 onCreate ]".
            return "[ " + Thread.currentThread().getName() + ": "

                    + element.getFileName() + ":" + element.getLineNumber()

                    + " " + element.getMethodName() + " ]";

        }
        // Reached only when every frame was filtered out. Callers then log the bare message.
        return null;
    }

    /**
     * i, v and w follow the same prefix and null rules as d, at their own Log levels.
     */
    public static void i(Object arg0) {

        if (debugFlag) {
            String method = getFunctionName();
            Log.i(tag,
                    method != null ? (method + " - " + arg0)
                            : (arg0 != null ? arg0.toString() : ""));
        }
    }

    public static void i(String arg0, Object arg1) {

        if (debugFlag) {
            String method = getFunctionName();
            Log.i(arg0, method != null ? (method + " - " + arg1)
                    : (arg1 != null ? arg1.toString() : ""));
        }
    }

    /**
     * Each of the three e calls runs its own stack walk and reports the first frame outside
     * logger, which is myerror's caller.
     */
    public static void myerror(Object arg1) {

        if (debugFlag) {
            logger.e("=========error==========error========error==========");
            logger.e(arg1);
            logger.e("=========error==========error========error==========");
        }
    }

    public static void v(Object arg0) {

        if (debugFlag) {
            String method = getFunctionName();
            Log.v(tag,
                    method != null ? (method + " - " + arg0)
                            : (arg0 != null ? arg0.toString() : ""));
        }
    }

    public static void v(String arg0, Object arg1) {

        if (debugFlag) {
            String method = getFunctionName();
            Log.v(arg0, method != null ? (method + " - " + arg1)
                    : (arg1 != null ? arg1.toString() : ""));
        }
    }

    public static void w(Object arg0) {

        if (debugFlag) {
            String method = getFunctionName();
            Log.w(tag,
                    method != null ? (method + " - " + arg0)
                            : (arg0 != null ? arg0.toString() : ""));
        }
    }

    public static void w(String arg0, Object arg1) {

        if (debugFlag) {
            String method = getFunctionName();
            Log.w(arg0, method != null ? (method + " - " + arg1)
                    : (arg1 != null ? arg1.toString() : ""));
        }
    }
}
