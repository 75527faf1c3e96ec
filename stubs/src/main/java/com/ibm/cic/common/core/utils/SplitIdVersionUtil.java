// Stand-in for the installer's common module: splits names such as org.foo_1.0.0.
package com.ibm.cic.common.core.utils;

import org.osgi.framework.Version;

public class SplitIdVersionUtil {

	/**
	 * Splits at the first underscore after which an OSGi version follows, e.g. a_b.x86_64_1.0.0
	 * gives a_b.x86_64 and 1.0.0.
	 * 
	 * @return the id and the Version, or the whole name and null when no version follows
	 */
	public static Object[] splitIdUnderscoreVersion(String name) {
		for (int i = name.indexOf('_'); i > 0; i = name.indexOf('_', i + 1)) {
			String rest = name.substring(i + 1);
			if (rest.length() > 0 && Character.isDigit(rest.charAt(0))) {
				try {
					return new Object[] { name.substring(0, i), Version.parseVersion(rest) };
				} catch (IllegalArgumentException e) {
					// not a version: try the next underscore
				}
			}
		}
		return new Object[] { name, null };
	}
}
