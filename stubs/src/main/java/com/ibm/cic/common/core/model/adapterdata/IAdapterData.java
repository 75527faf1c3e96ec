// Stand-in for the installer's model module: the adapter's data of an installable unit.
package com.ibm.cic.common.core.model.adapterdata;

public interface IAdapterData {
}
