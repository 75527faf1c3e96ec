// Stand-in for the installer's model module: an id with a tolerance, as a fix's applicable offering or an included entity.
package com.ibm.cic.common.core.model;

import org.eclipse.osgi.service.resolver.VersionRange;

public class IdentityTolerance implements IIncludedShareableEntity, IFixApplicableOffering {
	private final IIdentity identity;
	private final VersionRange tolerance;

	public IdentityTolerance(String id, VersionRange tolerance) {
		this.identity = new Identity(id);
		this.tolerance = tolerance;
	}

	public IIdentity getIdentity() {
		return identity;
	}

	public VersionRange getTolerance() {
		return tolerance;
	}
}
