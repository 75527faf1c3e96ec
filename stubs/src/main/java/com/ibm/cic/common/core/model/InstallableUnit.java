// Stand-in for the installer's model module: a plain installable unit.
package com.ibm.cic.common.core.model;

import com.ibm.cic.common.core.model.adapterdata.IAdapterData;

import org.osgi.framework.Version;

/**
 * An installable unit fixed at construction, whose version string is parsed once there; toString
 * gives id and version.
 */
public class InstallableUnit implements IInstallableUnit {
	private final IIdentity identity;
	private final Version version;
	private final String adapterId;
	private final IAdapterData adapterData;
	private final IInstallableUnitContainer parent;

	public InstallableUnit(String id, String version, String adapterId, IAdapterData adapterData, IInstallableUnitContainer parent) {
		this.identity = new Identity(id);
		this.version = Version.parseVersion(version);
		this.adapterId = adapterId;
		this.adapterData = adapterData;
		this.parent = parent;
	}

	public String getAdapterId() {
		return adapterId;
	}

	public IAdapterData getAdapterData() {
		return adapterData;
	}

	public IIdentity getIdentity() {
		return identity;
	}

	public Version getVersion() {
		return version;
	}

	public IInstallableUnitContainer getParent() {
		return parent;
	}

	@Override
	public String toString() {
		return identity + " " + version; //$NON-NLS-1$
	}
}
