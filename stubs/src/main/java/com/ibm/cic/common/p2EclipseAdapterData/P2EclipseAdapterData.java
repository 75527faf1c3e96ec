// Stand-in for the installer's p2 Eclipse adapter module: a plain list of p2 references.
package com.ibm.cic.common.p2EclipseAdapterData;

import java.util.ArrayList;
import java.util.List;

public class P2EclipseAdapterData implements IP2EclipseAdapterData {
	private final List<IP2ReferenceData> references = new ArrayList<IP2ReferenceData>();

	public List<IP2ReferenceData> getP2ReferencesList() {
		return references;
	}

	public IP2ReferenceData[] getP2References() {
		return references.toArray(new IP2ReferenceData[references.size()]);
	}
}
