// Stand-in for the installer's p2 Eclipse adapter module: the p2 references of a p2Eclipse unit.
package com.ibm.cic.common.p2EclipseAdapterData;

import com.ibm.cic.common.core.model.adapterdata.IAdapterData;

import java.util.List;

public interface IP2EclipseAdapterData extends IAdapterData {
	List<IP2ReferenceData> getP2ReferencesList();

	IP2ReferenceData[] getP2References();
}
