// Stand-in for the installer's model module: an offering, whose assembly is a shareable entity.
package com.ibm.cic.common.core.model;

public interface IOffering extends IOfferingOrFix {
	IAssembly getAssembly();
}
