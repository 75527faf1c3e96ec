// Stand-in for the installer agent: what is installed in a profile.
package com.ibm.cic.agent.internal.core;

import com.ibm.cic.common.core.model.IFix;
import com.ibm.cic.common.core.model.IOffering;

/**
 * Returns the installed offerings and fixes exactly as passed in.
 */
public class InstallRegistry {

	public static class ProfileInstallRegistry {
		private final IOffering[] installedOfferings;
		private final IFix[] installedFixes;

		public ProfileInstallRegistry(IOffering[] installedOfferings, IFix[] installedFixes) {
			this.installedOfferings = installedOfferings;
			this.installedFixes = installedFixes;
		}

		public IOffering[] getInstalledOfferings() {
			return installedOfferings;
		}

		public IFix[] getInstalledFixes() {
			return installedFixes;
		}
	}
}
