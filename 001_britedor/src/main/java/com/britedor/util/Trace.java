/*
 * Routes every message to the single log4j logger "com.britedor.server". Each level offers
 * overloads with or without an exception. Object-taking overloads pass the message through
 * format(), which prefixes it with the object's class name. The isDebugEnabled and isInfoEnabled
 * checks let callers skip building messages that would be dropped.
 */
package com.britedor.util;

import org.apache.log4j.Logger;

public class Trace {
  static Logger log = Logger.getLogger("com.britedor.server");

  public static void debug(String message){
    log.debug(message);
  }

  public static void debug(String message, Exception e){
    log.debug(message,e);
  }

  public static void debug(Object o, String m) {
    m = format(o, m);
    log.debug(m);
  }

  public static void debug(Object o, String m, Exception e) {
    m = format(o, m);
    log.debug(m,e);
  }

  public static void info(String message){
      log.info(message);
    }

    public static void info(String message, Exception e){
      log.info(message,e);
    }

    public static void info(Object o, String m) {
      m = format(o, m);
      log.info(m);
    }

    public static void info(Object o, String m, Exception e) {
      m = format(o, m);
      log.info(m,e);
    }

  public static void warn(String message){
      log.warn(message);
    }

    public static void warn(String message, Exception e){
      log.warn(message,e);
    }

    public static void warn(Object o, String m) {
      m = format(o, m);
      log.warn(m);
    }

    public static void warn(Object o, String m, Exception e) {
      m = format(o, m);
      log.warn(m,e);
    }

    public static void error(Object o, String m) {
      m = format(o, m);
      log.error(m);
    }

    public static void error(Object o, String m, Exception e) {
      m = format(o, m);
      log.error(m,e);
    }

    public static void error(String m) {
      log.error(m);
    }

    public static void error(String m, Exception e) {
      log.error(m,e);
    }

    public static void fatal(Object o, String m) {
      m = format(o, m);
      log.fatal(m);
    }

    /**
     * Unlike the other object overloads, the object comes last here, after the exception.
     */
    public static void fatal(String m, Exception e, Object o) {
      m = format(o, m);
      log.fatal(m,e);
    }

    public static boolean isDebugEnabled(){
        return log.isDebugEnabled();
    }
    
    public static boolean isInfoEnabled(){
        return log.isInfoEnabled();
    }
    

    /**
     * Prefixes the message with the caller's class name when there is one. For example, a
     * TicksElapsedCounter passes itself, giving "com.britedor.util.TicksElapsedCounter - Time
     * elapsed during x: 5 ticks". A null object returns m unchanged.
     */
    private static String format(Object o, String m) {
       if (o != null) {
         return o.getClass().getName() + " - " + m;
       }
       else {
         return m;
       }
    }
}
