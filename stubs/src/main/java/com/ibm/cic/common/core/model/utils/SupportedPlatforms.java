// Stand-in for the installer's model module: the window system of a platform.
package com.ibm.cic.common.core.model.utils;

public class SupportedPlatforms {

	private static final SupportedPlatforms INSTANCE = new SupportedPlatforms();

	public static SupportedPlatforms getInstance() {
		return INSTANCE;
	}

	/**
	 * @return the window system that Eclipse used by default on the os, or null for an unknown os
	 */
	public String getLegacyWs(String os, String arch) {
		switch (os) {
			case "win32": return "win32"; //$NON-NLS-1$ //$NON-NLS-2$
			case "macosx": return "cocoa"; //$NON-NLS-1$ //$NON-NLS-2$
			case "linux": return "gtk"; //$NON-NLS-1$ //$NON-NLS-2$
			case "aix": case "hpux": case "solaris": return "motif"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			default: return null;
		}
	}
}
