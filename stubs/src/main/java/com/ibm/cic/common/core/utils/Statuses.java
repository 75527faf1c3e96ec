// Stand-in for the installer's common module: builds IStatus objects with NLS-bound messages,
// one constant a severity; ST is the bare tool that takes its severity from the child.
package com.ibm.cic.common.core.utils;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

public enum Statuses {
	ST(IStatus.OK), OK(IStatus.OK), WARNING(IStatus.WARNING), ERROR(IStatus.ERROR);

	public static final String PLUGIN_ID = "com.ibm.cic.common.core"; //$NON-NLS-1$

	private final int severity;

	private Statuses(int severity) {
		this.severity = severity;
	}

	/**
	 * Fills the public static String fields of the class from the bundle of that name.
	 */
	public void initializeMessages(String bundleName, Class<?> clazz) {
		NLS.initializeMessages(bundleName, clazz);
	}

	public IStatus get(String msg, Object... args) {
		return get(null, msg, args);
	}

	public IStatus get(Throwable t, String msg, Object... args) {
		return new Status(severity, PLUGIN_ID, bind(msg, args), t);
	}

	public CicMultiStatus getMultiStatus() {
		return getMultiStatus("", new Object[0]); //$NON-NLS-1$
	}

	public CicMultiStatus getMultiStatus(String msg, Object[] args) {
		return new CicMultiStatus(PLUGIN_ID, severity, bind(msg, args));
	}

	/**
	 * Wraps the child in a multi-status of the given code; a null message takes the child's.
	 */
	public MultiStatus createMultiStatus(int code, IStatus child, String msg, Object... args) {
		String text = msg == null ? child.getMessage() : bind(msg, args);
		return new MultiStatus(PLUGIN_ID, code, new IStatus[] { child }, text, null);
	}

	private static String bind(String msg, Object[] args) {
		return args == null || args.length == 0 ? msg : NLS.bind(msg, args);
	}
}
