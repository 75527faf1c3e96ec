// Stand-in for the installer's common module: file name extensions.
package com.ibm.cic.common.core.internal.utils;

public class CicConstants {

	public static String getJarFileDotExt() {
		return ".jar"; //$NON-NLS-1$
	}

	public static String getZipFileDotExt() {
		return ".zip"; //$NON-NLS-1$
	}
}
