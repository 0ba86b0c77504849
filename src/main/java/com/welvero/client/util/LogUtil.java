/*
 * Static logging helpers that every class calls with its own slf4j Logger. Each method hands the
 * message and arguments on unchanged, so slf4j's {} placeholders and its rule for a trailing
 * Throwable (logged as the exception with its stack trace) apply as usual.
 */
package com.welvero.client.util;

import org.slf4j.Logger;

/**
 * 日志工具类
 */
public final class LogUtil {

    private LogUtil() {
    }

    public static void debug(Logger log, String msg, Object... args) {
        log.debug(msg, args);
    }

    public static void info(Logger log, String msg, Object... args) {
        log.info(msg, args);
    }

    public static void warn(Logger log, String msg, Object... args) {
        log.warn(msg, args);
    }

    public static void error(Logger log, String msg, Object... args) {
        log.error(msg, args);
    }
}
