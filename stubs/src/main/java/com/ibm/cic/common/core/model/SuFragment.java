// Stand-in for the installer's model module: a plain fragment of shareable units.
package com.ibm.cic.common.core.model;

import org.eclipse.osgi.service.resolver.VersionRange;

public class SuFragment extends Content implements ISuFragment {
	private final VersionRange targetTolerance;

	public SuFragment(String id, String version, VersionRange targetTolerance) {
		super(id, version);
		this.targetTolerance = targetTolerance;
	}

	public VersionRange getTargetTolerance() {
		return targetTolerance;
	}
}
