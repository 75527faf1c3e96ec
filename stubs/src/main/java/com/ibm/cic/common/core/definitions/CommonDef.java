// Stand-in for the installer's common module: shared constants.
package com.ibm.cic.common.core.definitions;

public interface CommonDef {
	String True = "true"; //$NON-NLS-1$
}
