// Stand-in for the installer's model module: a plain shareable entity; as an offering's assembly, its children are the entities
// it includes.
package com.ibm.cic.common.core.model;

import java.util.ArrayList;
import java.util.List;

public class ShareableEntity extends Content implements IShareableEntity, IAssembly, IInstallableUnitContainer {
	private final List<ISelectableNode> children = new ArrayList<ISelectableNode>();

	public ShareableEntity(String id, String version) {
		super(id, version);
	}

	public List<ISelectableNode> getChildren() {
		return children;
	}
}
