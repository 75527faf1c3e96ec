// Stand-in for the installer's model module: content made of selectable children.
package com.ibm.cic.common.core.model;

import java.util.List;

public interface IAssembly extends IContent {
	List<ISelectableNode> getChildren();
}
