// Stand-in for the installer agent: the tree of an install context with its from/to unit pairs.
package com.ibm.cic.agent.core;

import com.ibm.cic.common.core.model.InstallableUnitPair;

public class InstallContextTree {
	private InstallableUnitPair.List pairs;

	public InstallContextTree(InstallableUnitPair.List pairs) {
		this.pairs = pairs;
	}

	public InstallableUnitPair.List getPairs() {
		return pairs;
	}

	public void setPairs(InstallableUnitPair.List pairs) {
		this.pairs = pairs;
	}
}
