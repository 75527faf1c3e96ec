// Stand-in for the installer's model module: a fragment of shareable units, within a tolerance of its target.
package com.ibm.cic.common.core.model;

import org.eclipse.osgi.service.resolver.VersionRange;

public interface ISuFragment extends IContent {
	VersionRange getTargetTolerance();
}
