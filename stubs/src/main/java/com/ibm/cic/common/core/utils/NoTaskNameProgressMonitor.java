// Stand-in for the installer's common module: passes progress on but keeps the task name.
package com.ibm.cic.common.core.utils;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ProgressMonitorWrapper;

public class NoTaskNameProgressMonitor extends ProgressMonitorWrapper {

	public NoTaskNameProgressMonitor(IProgressMonitor monitor) {
		super(monitor);
	}

	@Override
	public void beginTask(String name, int totalWork) {
		super.beginTask("", totalWork); //$NON-NLS-1$
	}

	@Override
	public void setTaskName(String name) {
		// the task name stays the caller's
	}
}
