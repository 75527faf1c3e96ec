// Stand-in for the installer's common module: orders content by id, then by version.
package com.ibm.cic.common.core.utils;

import com.ibm.cic.common.core.model.IContent;

import java.util.Comparator;

public class Comparators {

	public static final Comparator<IContent> CONTENT_COMPARATOR = new Comparator<IContent>() {
		public int compare(IContent a, IContent b) {
			int result = a.getIdentity().getId().compareTo(b.getIdentity().getId());
			return result != 0 ? result : a.getVersion().compareTo(b.getVersion());
		}
	};
}
