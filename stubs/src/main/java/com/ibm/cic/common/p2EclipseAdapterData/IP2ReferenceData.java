// Stand-in for the installer's p2 Eclipse adapter module: a reference from a unit to a p2 installable unit.
package com.ibm.cic.common.p2EclipseAdapterData;

import org.osgi.framework.Version;

public interface IP2ReferenceData {

	/**
	 * Whether the referenced unit is required at its version (YES), is a version change candidate
	 * (NO), or, by DEFAULT, required unless it is a bundle.
	 */
	enum ForceInstall {
		YES, NO, DEFAULT
	}

	String getId();

	String getVersionStr();

	Version getVersion();

	ForceInstall getForceInstall();
}
