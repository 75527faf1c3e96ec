// Stand-in for the installer agent: a job that installs or uninstalls an offering or fix in a profile.
package com.ibm.cic.agent.core;

import com.ibm.cic.common.core.model.IOfferingOrFix;

public class AgentJob {
	private final Profile profile;
	private final IOfferingOrFix offeringOrFix;
	private final boolean uninstall;

	public AgentJob(Profile profile, IOfferingOrFix offeringOrFix, boolean uninstall) {
		this.profile = profile;
		this.offeringOrFix = offeringOrFix;
		this.uninstall = uninstall;
	}

	public Profile getProfile() {
		return profile;
	}

	public IOfferingOrFix getOfferingOrFix() {
		return offeringOrFix;
	}

	public boolean isUninstall() {
		return uninstall;
	}
}
