// Stand-in for the installer's model module: a shareable entity an assembly includes, within a tolerance.
package com.ibm.cic.common.core.model;

import org.eclipse.osgi.service.resolver.VersionRange;

public interface IIncludedShareableEntity extends ISelectableNode {
	IIdentity getIdentity();

	VersionRange getTolerance();
}
