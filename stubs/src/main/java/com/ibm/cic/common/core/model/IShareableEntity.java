// Stand-in for the installer's model module: content that several offerings may share.
package com.ibm.cic.common.core.model;

public interface IShareableEntity extends IContent {
	String getProperty(String name);
}
