// Stand-in for the installer's Eclipse adapter module: the bundles and features an Eclipse unit installs.
package com.ibm.cic.common.eclipseAdapterData;

import com.ibm.cic.common.core.model.adapterdata.IAdapterData;

import java.util.ArrayList;
import java.util.Collection;

public class EclipseAdapterData implements IAdapterData {
	private final Collection<IEclipseData> dataElements = new ArrayList<IEclipseData>();

	public Collection<IEclipseData> getDataElements() {
		return dataElements;
	}
}
