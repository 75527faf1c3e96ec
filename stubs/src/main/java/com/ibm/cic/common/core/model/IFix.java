// Stand-in for the installer's model module: a fix of offerings.
package com.ibm.cic.common.core.model;

import java.util.List;

public interface IFix extends IOfferingOrFix {
	List<IFixApplicableOffering> getApplicableOfferings();

	IAssembly getAssembly();
}
