// Stand-in for the installer's model module: a child of an assembly.
package com.ibm.cic.common.core.model;

public interface ISelectableNode {
}
