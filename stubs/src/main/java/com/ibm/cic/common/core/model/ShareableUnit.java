// Stand-in for the installer's model module: a plain shareable unit.
package com.ibm.cic.common.core.model;

public class ShareableUnit extends ShareableEntity implements IShareableUnit {

	public ShareableUnit(String id, String version) {
		super(id, version);
	}
}
