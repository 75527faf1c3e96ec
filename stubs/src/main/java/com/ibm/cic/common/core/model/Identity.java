// Stand-in for the installer's model module: a plain identity, equal to any other of the same id.
package com.ibm.cic.common.core.model;

public class Identity implements IIdentity {
	private final String id;

	public Identity(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof IIdentity && id.equals(((IIdentity) o).getId());
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return id;
	}
}
