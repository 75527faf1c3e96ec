// Stand-in for the installer's model module: an installable unit, handled by the adapter of its id.
package com.ibm.cic.common.core.model;

import com.ibm.cic.common.core.model.adapterdata.IAdapterData;

import org.osgi.framework.Version;

public interface IInstallableUnit {
	String getAdapterId();

	IAdapterData getAdapterData();

	IIdentity getIdentity();

	Version getVersion();

	IInstallableUnitContainer getParent();
}
