// Stand-in for the installer agent: the arch names of bit modes.
package com.ibm.cic.agent.core;

public class BitModeUtils {

	public static String get32bitArch() {
		return "x86"; //$NON-NLS-1$
	}
}
