// Stand-in for the installer's common module: status checks.
package com.ibm.cic.common.core.utils;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;

/**
 * Error or cancel statuses become a thrown CoreException.
 */
public class StatusUtil {

	public static boolean isErrorOrCancel(IStatus status) {
		return status.matches(IStatus.ERROR | IStatus.CANCEL);
	}

	public static void throwIfError(IStatus status) throws CoreException {
		if (isErrorOrCancel(status)) {
			throw new CoreException(status);
		}
	}
}
