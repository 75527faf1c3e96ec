// Stand-in for the installer's model module: the id of a piece of content.
package com.ibm.cic.common.core.model;

public interface IIdentity {
	String getId();
}
