// Stand-in for the installer's model module: what holds installable units.
package com.ibm.cic.common.core.model;

public interface IInstallableUnitContainer {
	IIdentity getIdentity();
}
