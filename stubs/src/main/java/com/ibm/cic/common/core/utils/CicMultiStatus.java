// Stand-in for the installer's common module: a MultiStatus that tells whether it has children.
package com.ibm.cic.common.core.utils;

import org.eclipse.core.runtime.MultiStatus;

public class CicMultiStatus extends MultiStatus {

	public CicMultiStatus(String pluginId, int severity, String message) {
		super(pluginId, 0, message, null);
		setSeverity(severity);
	}

	public boolean hasChildren() {
		return getChildren().length > 0;
	}
}
