// Stand-in for the installer's model module: an offering or fix read from a folder, which is also its content repository.
package com.ibm.cic.common.core.model;

import java.io.File;

public abstract class OfferingOrFix extends Content implements IOfferingOrFix {
	private final File repositoryLocation;

	protected OfferingOrFix(String id, String version, File repositoryLocation) {
		super(id, version);
		this.repositoryLocation = repositoryLocation;
	}

	public File getRepositoryLocation() {
		return repositoryLocation;
	}
}
