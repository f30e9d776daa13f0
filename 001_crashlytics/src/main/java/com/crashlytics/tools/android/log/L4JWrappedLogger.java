/*
 * Adapts a Log4J logger to CrashlyticsLogger by mapping each level to the matching Log4J call.
 */
package com.crashlytics.tools.android.log;

import org.apache.log4j.Logger;

/**
 * Logs entries to Log4J.
 */
public class L4JWrappedLogger implements CrashlyticsLogger {

  private final org.apache.log4j.Logger _logger;

  public L4JWrappedLogger(org.apache.log4j.Logger logger) {
    _logger = logger;
  }

  /**
   * Every method is synchronized on this wrapper, so calls through one instance run one at a time.
   */
  @Override
  public synchronized void logD(String message) {
    _logger.debug(message);
  }

  @Override
  public synchronized void logI(String message) {
    _logger.info(message);
  }
  
  @Override
  public synchronized void logW(String message, Throwable t) {
    _logger.warn(message, t);
  }

  @Override
  public synchronized void logE(String message, Throwable t) {
    _logger.error(message, t);
  }
}
