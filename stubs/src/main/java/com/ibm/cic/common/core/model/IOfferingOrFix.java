// Stand-in for the installer's model module: what an install job installs or uninstalls.
package com.ibm.cic.common.core.model;

import java.util.Properties;

public interface IOfferingOrFix extends IContent {
	Properties getProperties();
}
