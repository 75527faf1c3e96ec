// Stand-in for the installer's model module: a shareable entity that holds installable units.
package com.ibm.cic.common.core.model;

public interface IShareableUnit extends IShareableEntity, IInstallableUnitContainer {
}
