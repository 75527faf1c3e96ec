// Stand-in for the installer's settings: the application data folder, from the system property
// cic.appDataLocation, else .cic under the user's home.
package com.ibm.cic.common.core.preferences;

import java.io.File;

public class CicCommonSettings {

	public static String getApplicationDataLocation() {
		return System.getProperty("cic.appDataLocation", new File(System.getProperty("user.home"), ".cic").getPath()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
