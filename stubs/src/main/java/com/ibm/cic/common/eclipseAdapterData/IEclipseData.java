// Stand-in for the installer's Eclipse adapter module: an element of Eclipse adapter data.
package com.ibm.cic.common.eclipseAdapterData;

public interface IEclipseData {
}
