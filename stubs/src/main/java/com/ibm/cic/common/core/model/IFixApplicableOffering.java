// Stand-in for the installer's model module: an offering a fix applies to, within a tolerance.
package com.ibm.cic.common.core.model;

import org.eclipse.osgi.service.resolver.VersionRange;

public interface IFixApplicableOffering {
	IIdentity getIdentity();

	VersionRange getTolerance();
}
