// Stand-in for the installer's common module: tolerances of OSGi versions.
package com.ibm.cic.common.core.utils;

import org.eclipse.osgi.service.resolver.VersionRange;
import org.osgi.framework.Version;

public class VersionUtil {

	/**
	 * Any version.
	 */
	public static final VersionRange UNSPECIFIED_TOLERANCE = VersionRange.emptyRange;

	/**
	 * @return [version, next major version)
	 */
	public static VersionRange getDefaultTolerance(Version version) {
		return new VersionRange(version, true, new Version(version.getMajor() + 1, 0, 0), false);
	}

	/**
	 * @return true if no version is in the range
	 */
	public static boolean isEmptyRange(VersionRange range) {
		return range == null || range.isEmpty();
	}
}
