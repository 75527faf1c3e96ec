// Stand-in for the installer's model module: a plain offering.
package com.ibm.cic.common.core.model;

import java.io.File;

public class Offering extends OfferingOrFix implements IOffering {
	private final IAssembly assembly;

	public Offering(String id, String version, File repositoryLocation, IAssembly assembly) {
		super(id, version, repositoryLocation);
		this.assembly = assembly;
	}

	public IAssembly getAssembly() {
		return assembly;
	}
}
