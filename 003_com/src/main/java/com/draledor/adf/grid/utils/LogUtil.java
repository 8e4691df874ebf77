package com.draledor.adf.grid.utils;

import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.LoggerConfig;

/**
 * The program's log4j2 loggers, by the name of their part ("adf.core", "adf.app", "adf.audit",
 * "adf.check"), and a per-thread timer for the cost of a block.
 */
public class LogUtil {

	public static final String CORE_LOG = "adf.core";
	public static final String APP_LOG = "adf.app";
	public static final String AUDIT_LOG = "adf.audit";
	public static final String CHECK_LOG = "adf.check";

	/**
	 * Start of the current lap of this thread, in milliseconds.
	 */
	private static final ThreadLocal<Long> TIMER = ThreadLocal.withInitial(System::currentTimeMillis);

	public static Logger getCoreLog() {
		return LogManager.getLogger(CORE_LOG);
	}

	public static Logger getAppLog() {
		return LogManager.getLogger(APP_LOG);
	}

	public static Logger getAuditLog() {
		return LogManager.getLogger(AUDIT_LOG);
	}

	public static Logger getCheckLog() {
		return LogManager.getLogger(CHECK_LOG);
	}

	/**
	 * Starts timing on this thread.
	 */
	public static void startTimer() {
		TIMER.set(System.currentTimeMillis());
	}

	/**
	 * Milliseconds since this thread last called startTimer or cost; the timer restarts from now.
	 */
	public static long cost() {
		long now = System.currentTimeMillis();
		long cost = now - TIMER.get();
		TIMER.set(now);
		return cost;
	}

	public static void modifyLevel(Logger logger, Level level) {
		modifyLevel(logger.getName(), level);
	}

	/**
	 * Sets the level of the named logger in the running log4j configuration.
	 */
	public static void modifyLevel(String loggerName, Level level) {
		Configurator.setLevel(loggerName, level);
		getCoreLog().info("Log level of {} changed to {}", loggerName, level);
	}

	/**
	 * The loggers of the running log4j configuration, by name.
	 */
	public static Map<String, LoggerConfig> getAllLevel() {
		return LoggerContext.getContext(false).getConfiguration().getLoggers();
	}
}
