// Stand-in for the installer agent: questions about jobs.
package com.ibm.cic.agent.core;

import com.ibm.cic.common.core.model.IOffering;

import java.util.HashSet;
import java.util.Set;

public class AgentUtil {

	/**
	 * @return true if the jobs of the profile only uninstall, and uninstall every offering it holds
	 */
	public static boolean isFinalUninstall(Profile profile, AgentJob[] jobs) {
		Set<String> uninstalled = new HashSet<String>();
		for (AgentJob job : jobs) {
			if (job.getProfile() != profile) {
				continue;
			}
			if (!job.isUninstall()) {
				return false;
			}
			uninstalled.add(job.getOfferingOrFix().getIdentity().getId());
		}
		for (IOffering offering : profile.getInstallRegistry().getInstalledOfferings()) {
			if (!uninstalled.contains(offering.getIdentity().getId())) {
				return false;
			}
		}
		return !uninstalled.isEmpty();
	}
}
