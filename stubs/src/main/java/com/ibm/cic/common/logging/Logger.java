// Stand-in for the installer's logging module: writes {0}-style messages to stderr. Debug output is
// on when the system property cic.debug is true; an attribute NAME is read from cic.log.NAME.
package com.ibm.cic.common.logging;

import java.text.MessageFormat;
import java.util.ArrayDeque;
import java.util.Deque;

import org.eclipse.core.runtime.IStatus;

public class Logger {

	private static final Logger GLOBAL = new Logger("global"); //$NON-NLS-1$

	private final String name;
	private final Deque<Object[]> sections = new ArrayDeque<Object[]>();

	private Logger(String name) {
		this.name = name;
	}

	public static Logger getLogger(String name) {
		return new Logger(name);
	}

	public static Logger getLogger(Class<?> clazz) {
		return new Logger(clazz.getName());
	}

	/**
	 * @return a logger named after the calling class
	 */
	public static Logger getLogger() {
		return getLogger(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass());
	}

	public static Logger getGlobalLogger() {
		return GLOBAL;
	}

	public boolean isDebugLoggable() {
		return Boolean.getBoolean("cic.debug"); //$NON-NLS-1$
	}

	public String getAttr(String attr) {
		return System.getProperty("cic.log." + attr); //$NON-NLS-1$
	}

	/**
	 * @return the message written, or null when debug output is off
	 */
	public String debug(String msg, Object... args) {
		return isDebugLoggable() ? write(Level.DEBUG, msg, args) : null;
	}

	public void info(String msg, Object... args) {
		write(Level.INFO, msg, args);
	}

	public void warning(String msg, Object... args) {
		write(Level.WARNING, msg, args);
	}

	public void error(String msg, Object... args) {
		write(Level.ERROR, msg, args);
	}

	public void error(Throwable t) {
		write(Level.ERROR, String.valueOf(t), new Object[0]);
	}

	/**
	 * Writes the message at the level, followed by the detail on a line of its own.
	 */
	public void log(Level level, String detail, String msg, Object[] args) {
		if (level != Level.DEBUG || isDebugLoggable()) {
			write(level, msg + "\n  " + detail, args); //$NON-NLS-1$
		}
	}

	/**
	 * Writes a status that is not OK, with its children.
	 */
	public void statusNotOK(IStatus status) {
		if (status != null && !status.isOK()) {
			write(status.matches(IStatus.ERROR) ? Level.ERROR : Level.WARNING, toString(status, ""), new Object[0]); //$NON-NLS-1$
		}
	}

	/**
	 * Starts a timed section; the message is what debug returned for it.
	 */
	public void start(Object msg) {
		sections.push(new Object[] { msg, Long.valueOf(System.nanoTime()) });
	}

	/**
	 * Ends the last section started and writes, with debug output on, how long it took.
	 */
	public void stop() {
		Object[] section = sections.poll();
		if (section != null && isDebugLoggable()) {
			long millis = (System.nanoTime() - ((Long) section[1]).longValue()) / 1000000;
			write(Level.DEBUG, "{0} ms: {1}", new Object[] { String.valueOf(millis), section[0] }); //$NON-NLS-1$
		}
	}

	private static String toString(IStatus status, String indent) {
		StringBuilder sb = new StringBuilder(indent).append(status.getMessage());
		for (IStatus child : status.getChildren()) {
			sb.append('\n').append(toString(child, indent + "  ")); //$NON-NLS-1$
		}
		return sb.toString();
	}

	private String write(Level level, String msg, Object[] args) {
		String text = args == null || args.length == 0 ? msg : MessageFormat.format(msg, args);
		System.err.println(level + " " + name + ": " + text); //$NON-NLS-1$ //$NON-NLS-2$
		return text;
	}
}
