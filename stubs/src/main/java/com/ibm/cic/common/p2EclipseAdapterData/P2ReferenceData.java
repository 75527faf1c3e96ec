// Stand-in for the installer's p2 Eclipse adapter module: a plain p2 reference, forced by DEFAULT.
package com.ibm.cic.common.p2EclipseAdapterData;

import org.osgi.framework.Version;

/**
 * getVersion parses versionStr anew on each call, throwing IllegalArgumentException when it is
 * malformed.
 */
public class P2ReferenceData implements IP2ReferenceData {
	private final String id;
	private final String versionStr;
	private ForceInstall forceInstall = ForceInstall.DEFAULT;

	public P2ReferenceData(String id, String versionStr) {
		this.id = id;
		this.versionStr = versionStr;
	}

	public String getId() {
		return id;
	}

	public String getVersionStr() {
		return versionStr;
	}

	public Version getVersion() {
		return Version.parseVersion(versionStr);
	}

	public ForceInstall getForceInstall() {
		return forceInstall;
	}

	public void setForceInstall(ForceInstall forceInstall) {
		this.forceInstall = forceInstall;
	}

	@Override
	public String toString() {
		return id + ' ' + versionStr;
	}
}
