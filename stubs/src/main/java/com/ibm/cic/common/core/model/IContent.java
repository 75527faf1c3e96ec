// Stand-in for the installer's model module: content with an identity and a version.
package com.ibm.cic.common.core.model;

import org.osgi.framework.Version;

public interface IContent {
	IIdentity getIdentity();

	Version getVersion();

	Information getInformation();
}
