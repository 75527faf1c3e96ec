// Stand-in for the installer's model module: a plain fix; it is its own assembly, whose children are the entities it includes.
package com.ibm.cic.common.core.model;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Fix extends OfferingOrFix implements IFix, IAssembly {
	private final List<IFixApplicableOffering> applicableOfferings = new ArrayList<IFixApplicableOffering>();
	private final List<ISelectableNode> children = new ArrayList<ISelectableNode>();

	public Fix(String id, String version, File repositoryLocation) {
		super(id, version, repositoryLocation);
	}

	public List<IFixApplicableOffering> getApplicableOfferings() {
		return applicableOfferings;
	}

	public IAssembly getAssembly() {
		return this;
	}

	public List<ISelectableNode> getChildren() {
		return children;
	}
}
