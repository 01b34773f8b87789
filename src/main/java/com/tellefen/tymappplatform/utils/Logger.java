/*
 * Mirrors every message sent through the static d, e, i and w methods into an in-memory history:
 * each call writes to the Android log and then has the single static instance append a timestamped
 * myLog entry. The history is one list shared by all callers; getList hands out that live list,
 * setList swaps in another and clear empties it. Appends and clears are synchronized on the
 * instance, and nothing trims the list, so it grows until cleared.
 */
package com.tellefen.tymappplatform.utils;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Logger {

    private List      logList;
    /**
     * Created eagerly when the class loads; the public constructor still allows separate loggers
     * whose lists the static methods never touch.
     */
    private static Logger instance = new Logger();

    enum Type {
        error, debug, info, warn
    }

    public Logger() {
        this.logList = new ArrayList();
    }

    public static void clear() {
        instance.clearLogList();
    }

    public static void d(String logTag, String msg) {
        Log.d(logTag, msg);
        instance.print(logTag, msg, Type.debug);
    }

    public static void e(String logTag, String msg) {
        Log.e(logTag, msg);
        instance.print(logTag, msg, Type.error);
    }

    /**
     * Returns the live list rather than a copy, so entries logged later appear in it and edits by
     * the caller change the stored history.
     */
    public static List<myLog> getList() {
        return instance.getmLogList();
    }

    public static void i(String logTag, String msg) {
        Log.i(logTag, msg);
        instance.print(logTag, msg, Type.info);
    }

    /**
     * Later entries are added to the list given here, so it must accept add; an unmodifiable list
     * would make every following log call throw.
     */
    public static void setList(List<myLog> list) {
        instance.setmLogList(list);
    }

    public static void w(String logTag, String msg) {
        Log.w(logTag, msg);
        instance.print(logTag, msg, Type.warn);
    }

    public synchronized void clearLogList() {
        logList.clear();
    }

    public List<myLog> getmLogList() {
        return logList;
    }

    public synchronized void print(String logTag, String str, Type type) {
        Date date = new Date();
        // Timestamp is month-day and 24-hour time with seconds, with no year, in the default
        // locale and time zone.
        String time = new SimpleDateFormat("MM-dd HH:mm:ss").format(date);
        myLog log = new myLog(logTag, str, type, time);
        logList.add(log);
    }

    public void setmLogList(List<myLog> list) {
        this.logList = list;
    }

     /**
      * Inner non-static class, so each entry holds a reference to its Logger and creating one
      * needs an enclosing instance.
      */
     public class myLog {
        private String      tag;
        private String      msg;
        private Type        type;
        private String      time;

        public myLog(String logTag, String str, Type type, String time) {
            this.tag = logTag;
            this.msg = str;
            this.type = type;
            this.time = time;
        }

        public String getMsg() {
            return msg;
        }

        public String getTag() {
            return tag;
        }

        public String getTime() {
            return time;
        }

        public Type getType() {
            return type;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }

        public void setTag(String tag) {
            this.tag = tag;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public void setType(Type type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return "myLog{" +
                    "tag='" + tag + '\'' +
                    ", msg='" + msg + '\'' +
                    ", type=" + type +
                    ", time='" + time + '\'' +
                    '}';
        }
    }
}
