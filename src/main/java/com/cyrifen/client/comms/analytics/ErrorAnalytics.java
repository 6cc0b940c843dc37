/*
 * Collects error reports from across the module and records them on a dedicated low-priority
 * background thread. Each report method builds an ErrorLog stamped with the version passed to
 * initialize, turns it into a Bundle and posts it to a handler. AnalyticsHandler then calls
 * handleEntry, which logs the entry, may raise a module event, and updates the counter for that
 * version and code in the lazily opened AnalyticsDatabase. initialize must run first so that
 * getInstance has a context. Until then database calls are skipped, or fail in handleEntry and are
 * dropped by the handler. reset and release both close the shared database; reset also forgets the
 * context.
 */
package com.cyrifen.client.comms.analytics;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.cyrifen.client.comms.CyriFenCommsModule;
import com.cyrifen.client.comms.core.Logger;

import java.util.ArrayList;
import java.util.List;

public class ErrorAnalytics {
    /**
     * Error codes passed to the report methods; fireModuleEvents treats several ranges of them
     * specially.
     */
    public final static int CODE_20026 = 20026;
    public final static int CODE_20027 = 20027;
    public final static int CODE_20028 = 20028;
    public final static int CODE_20029 = 20029;
    public final static int CODE_20030 = 20030;
    public final static int CODE_20031 = 20031;
    public final static int CODE_20032 = 20032;
    public final static int CODE_20033 = 20033;
    public final static int CODE_20034 = 20034;
    public final static int CODE_20035 = 20035;
    public final static int CODE_20036 = 20036;
    public final static int CODE_20037 = 20037;
    public final static int CODE_20038 = 20038;
    public final static int CODE_20039 = 20039;
    public final static int CODE_20040 = 20040;
    public final static int CODE_20041 = 20041;
    public final static int CODE_20042 = 20042;
    public final static int CODE_20043 = 20043;
    public final static int CODE_20044 = 20044;
    public final static int CODE_20045 = 20045;
    public final static int CODE_20046 = 20046;
    public final static int CODE_20047 = 20047;
    public final static int CODE_20048 = 20048;
    public final static int CODE_20049 = 20049;
    public final static int CODE_20050 = 20050;
    public final static int CODE_20051 = 20051;
    public final static int CODE_20000 = 20000;
    public final static int CODE_20078 = 20078;
    public final static int CODE_20079 = 20079;
    public final static int CODE_20080 = 20080;
    public final static int CODE_20081 = 20081;
    public final static int CODE_20082 = 20082;
    public final static int CODE_20083 = 20083;
    public final static int CODE_20084 = 20084;
    public final static int CODE_20085 = 20085;
    public final static int CODE_20086 = 20086;
    public final static int CODE_20087 = 20087;
    public final static int CODE_20088 = 20088;
    public final static int CODE_20089 = 20089;
    public final static int CODE_20090 = 20090;
    public final static int CODE_20091 = 20091;
    public final static int CODE_20092 = 20092;
    public final static int CODE_20093 = 20093;
    public final static int CODE_20094 = 20094;
    public final static int CODE_20095 = 20095;
    public final static int CODE_20096 = 20096;
    public final static int CODE_20097 = 20097;
    public final static int CODE_20098 = 20098;
    public final static int CODE_20099 = 20099;
    public final static int CODE_20100 = 20100;
    public final static int CODE_20101 = 20101;
    public final static int CODE_20102 = 20102;
    public final static int CODE_20103 = 20103;
    public final static int CODE_20052 = 20052;
    public final static int CODE_20053 = 20053;
    public final static int CODE_20054 = 20054;
    public final static int CODE_20055 = 20055;
    public final static int CODE_20056 = 20056;
    public final static int CODE_20057 = 20057;
    public final static int CODE_20058 = 20058;
    public final static int CODE_20059 = 20059;
    public final static int CODE_20060 = 20060;
    public final static int CODE_20061 = 20061;
    public final static int CODE_20062 = 20062;
    public final static int CODE_20063 = 20063;
    public final static int CODE_20064 = 20064;
    public final static int CODE_20065 = 20065;
    public final static int CODE_20066 = 20066;
    public final static int CODE_20067 = 20067;
    public final static int CODE_20068 = 20068;
    public final static int CODE_20069 = 20069;
    public final static int CODE_20070 = 20070;
    public final static int CODE_20071 = 20071;
    public final static int CODE_20072 = 20072;
    public final static int CODE_20073 = 20073;
    public final static int CODE_20074 = 20074;
    public final static int CODE_20075 = 20075;
    public final static int CODE_20076 = 20076;
    public final static int CODE_20077 = 20077;
    public final static int CODE_20001 = 20001;
    public final static int CODE_20130 = 20130;
    public final static int CODE_20131 = 20131;
    public final static int CODE_20132 = 20132;
    public final static int CODE_20133 = 20133;
    public final static int CODE_20134 = 20134;
    public final static int CODE_20135 = 20135;
    public final static int CODE_20136 = 20136;
    public final static int CODE_20137 = 20137;
    public final static int CODE_20140 = 20140;
    public final static int CODE_20141 = 20141;
    public final static int CODE_20142 = 20142;
    public final static int CODE_20143 = 20143;
    public final static int CODE_20144 = 20144;
    public final static int CODE_20145 = 20145;
    public final static int CODE_20146 = 20146;
    public final static int CODE_20147 = 20147;
    public final static int CODE_20150 = 20150;
    public final static int CODE_20151 = 20151;
    public final static int CODE_20152 = 20152;
    public final static int CODE_20153 = 20153;
    public final static int CODE_20154 = 20154;
    public final static int CODE_20155 = 20155;
    public final static int CODE_20156 = 20156;
    public final static int CODE_20170 = 20170;
    public final static int CODE_20200 = 20200;
    public final static int CODE_20104 = 20104;
    public final static int CODE_20105 = 20105;
    public final static int CODE_20106 = 20106;
    public final static int CODE_20107 = 20107;
    public final static int CODE_20108 = 20108;
    public final static int CODE_20109 = 20109;
    public final static int CODE_20110 = 20110;
    public final static int CODE_20111 = 20111;
    public final static int CODE_20112 = 20112;
    public final static int CODE_20113 = 20113;
    public final static int CODE_20114 = 20114;
    public final static int CODE_20115 = 20115;
    public final static int CODE_20116 = 20116;
    public final static int CODE_20117 = 20117;
    public final static int CODE_20118 = 20118;
    public final static int CODE_20119 = 20119;
    public final static int CODE_20120 = 20120;
    public final static int CODE_20121 = 20121;
    public final static int CODE_20122 = 20122;
    public final static int CODE_20123 = 20123;
    public final static int CODE_20124 = 20124;
    public final static int CODE_20125 = 20125;
    public final static int CODE_20126 = 20126;
    public final static int CODE_20127 = 20127;
    public final static int CODE_20128 = 20128;
    public final static int CODE_20129 = 20129;
    public final static int CODE_20002 = 20002;
    private static final String LOG_TAG = "CommsAnalytics";
    /**
     * Shared database, created on demand by getInstance and cleared by reset or release.
     */
    private static AnalyticsDatabase instance;
    /**
     * Stamped into every ErrorLog that the report methods build; it stays 0 until initialize sets
     * it.
     */
    private static int moduleVersion;
    private static Context appContext;

    /**
     * The maximum number of times an event of the same code can be stored in the local database.
     */
    private static final int MAX_LOG_COUNT = 5;
    public final static int CODE_20003 = 20003;
    public final static int CODE_20004 = 20004;
    public final static int CODE_20005 = 20005;
    public final static int CODE_20006 = 20006;
    public final static int CODE_20007 = 20007;
    public final static int CODE_20008 = 20008;
    public final static int CODE_20009 = 20009;
    public final static int CODE_20010 = 20010;
    public final static int CODE_20011 = 20011;
    public final static int CODE_20012 = 20012;
    public final static int CODE_20013 = 20013;
    public final static int CODE_20014 = 20014;
    public final static int CODE_20015 = 20015;
    public final static int CODE_20016 = 20016;
    public final static int CODE_20017 = 20017;
    public final static int CODE_20018 = 20018;
    public final static int CODE_20019 = 20019;
    public final static int CODE_20020 = 20020;
    public final static int CODE_20021 = 20021;
    public final static int CODE_20022 = 20022;
    public final static int CODE_20023 = 20023;
    public final static int CODE_20024 = 20024;
    public final static int CODE_20025 = 20025;

    /**
     * Synchronized so that concurrent callers create and open at most one database. It returns
     * null while appContext is unset, and it builds the database on the application context rather
     * than on the context passed in.
     */
    public static synchronized AnalyticsDatabase getInstance() {
        if (instance == null && appContext != null) {
            instance = new AnalyticsDatabase(appContext.getApplicationContext());
            instance.open();
        }
        return instance;
    }

    public static void reportCode(int code) {
        reportMessage(code, "");
    }

    /**
     * Must be called before reports can be stored, because getInstance needs appContext. Reports
     * posted earlier reach handleEntry with a null database and are dropped by AnalyticsHandler.
     */
    public static void initialize(int version, Context appContext) {
        enabled = true;
        ErrorAnalytics.moduleVersion = version;
        ErrorAnalytics.appContext = appContext;
    }

    /**
     * The ErrorLog's clock time is taken here on the caller's thread, so the stored time is when
     * the error was reported, not when the background thread handled it.
     */
    public static void reportMessage(int code, String message) {
        postEntry(new ErrorLog(moduleVersion, code, message));
    }

    public static void reportException(int code, String message, Throwable exception) {
        if (exception != null) {
            // Builds the dump from the optional message line, the exception's toString line, and
            // then one line per stack frame prefixed with its index: $0 for the innermost frame,
            // then $1, and so on.
            StringBuilder builder = new StringBuilder();

            if(message != null) {
                builder.append(String.format("%s\n", message));
            }
            builder.append(String.format("%s\n", exception.toString()));
            StackTraceElement[] stack = exception.getStackTrace();
            for (int i = 0; i < stack.length; i++) {
                builder.append(String.format("$%d %s\n", i, stack[i].toString()));
            }
            postEntry(new ErrorLog(moduleVersion, code, builder.toString()));
        } else {
            // With a null exception, a fixed note is stored in place of a dump.
            postEntry(new ErrorLog(moduleVersion, code, "Stack trace unavailable"));
        }
    }

    public static void reportThrowable(int code, Throwable throwable) {
        reportException(code, null, throwable);
    }

    /**
     * Writes the counter directly on the calling thread, bypassing the handler; it does nothing
     * before initialize.
     */
    public static void recordCounter(AnalyticsCounter analytic){
        if(getInstance() != null) {
            getInstance().updateCounter(analytic);
        }
    }
    /**
     * Inserts the log directly on the calling thread, without counting it or firing module events;
     * it does nothing before initialize.
     */
    public static void saveError(ErrorLog errorLog) {
        if (getInstance() != null) {
            getInstance().saveErrorLog(errorLog);
        }
    }

    /**
     * Closes and drops the database and forgets the context, so later calls see a null instance
     * until initialize runs again.
     */
    public static synchronized void reset() {
        if (instance != null) {
            instance.close();
            instance = null;
        }
        appContext = null;
    }

    /**
     * Hands the entry to the background thread as a Bundle in a message with what 0. The handler
     * exists as soon as the class is loaded, so posting works even before initialize.
     */
    public static void postEntry(ErrorLog errorLog) {
        Message msg = handler.obtainMessage(0);
        msg.setData(errorLog.toBundle());
        msg.sendToTarget();
    }

    /**
     * Closes the database but keeps the context, so the next getInstance call reopens it.
     */
    public static synchronized void release() {
        if(instance != null) {
            instance.close();
            instance = null;
        }
    }

    public static void clearAll() {
        if (getInstance() != null) {
            getInstance().clearAll();
        }
    }

    /**
     * Synchronized on the class together with getInstance and reset, so it cannot interleave with
     * them. It reads the counter for this version and code, stores the log only while fewer than
     * MAX_LOG_COUNT occurrences have been counted, then raises the count and writes it back.
     */
    static synchronized void handleEntry(ErrorLog errorLog) {
        Logger.error(LOG_TAG, errorLog.toString());
        Logger.debug(LOG_TAG, errorLog.getDump());
        fireModuleEvents(errorLog);
        AnalyticsCounter counter = getInstance().findCounter(errorLog.getVersion(), errorLog.getCode());
        // Example with MAX_LOG_COUNT 5: the first through fifth occurrences see count1 0 to 4 and
        // are saved. The sixth sees 5, so it is only counted, and count1 becomes 6.
        if (counter.getCount1() < MAX_LOG_COUNT) {
            // only keep the first n times this event occurs
            getInstance().saveErrorLog(errorLog);
        }
        counter.incrementCount1();
        getInstance().updateCounter(counter);
    }

    /**
     * Returns an empty list rather than null when no database is available.
     */
    public static List<AnalyticsCounter> getAnalytics() {
        if (getInstance() != null) {
            return getInstance().getCounters();
        } else {
            return new ArrayList<AnalyticsCounter>();
        }
    }

    private static void fireModuleEvents(ErrorLog log) {
        int code = log.getCode();
        // Codes 20052 to 20054, 20066 to 20071 and 20131 to 20137 raise the corrupt-credentials
        // event, and codes 20140 to 20146 raise the unknown-network event. For example, 20135
        // raises the first event and 20147 raises neither.
        if ((code >= CODE_20052 && code <= CODE_20054)
                || code == CODE_20131
                || (code >= CODE_20066 && code <= CODE_20071)
                || (code >= CODE_20132 && code <= CODE_20137)) {
            // This runs before the counter update in handleEntry, so an exception thrown here
            // leaves the entry uncounted; AnalyticsHandler then drops that exception.
            CyriFenCommsModule.instance.fireCorruptCredentialsModuleErrorEvent(code);
        } else if (code >= CODE_20140 && code <= CODE_20146) {
            CyriFenCommsModule.instance.fireUnknownNetworkErrorModuleErrorEvent(code);
        }
    }

    public static boolean enabled = false;

    private static HandlerThread analyticsThread = new HandlerThread("errorAnalyticsHandler");

    static {
        // The thread starts when the class is first loaded. getLooper waits until that thread's
        // looper exists, so handler is ready before any postEntry.
        analyticsThread.setPriority(Thread.MIN_PRIORITY);
        analyticsThread.start();
        handler = new AnalyticsHandler(analyticsThread.getLooper());
    }
    private static final Handler handler;

    public static List<ErrorLog> getErrorLogs() {
        if (getInstance() != null) {
            return getInstance().getErrorLogs();
        } else {
            return new ArrayList<ErrorLog>();
        }
    }
}
