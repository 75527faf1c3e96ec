// Stand-in for the installer's p2 model module: converts between OSGi and p2 versions and ranges.
package com.ibm.cic.p2.model;

import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;

public class CicP2Model {

	public static Version fromOSGiVersion(org.osgi.framework.Version version) {
		return Version.createOSGi(version.getMajor(), version.getMinor(), version.getMicro(), version.getQualifier());
	}

	public static org.osgi.framework.Version toOSGiVersion(Version version) {
		return org.osgi.framework.Version.parseVersion(version.toString());
	}

	/**
	 * An open upper end becomes Version.MAX_VERSION.
	 */
	public static VersionRange fromOSGiVersionRange(org.eclipse.osgi.service.resolver.VersionRange range) {
		org.osgi.framework.Version max = range.getMaximum();
		return new VersionRange(fromOSGiVersion(range.getMinimum()), range.getIncludeMinimum(), max == null ? Version.MAX_VERSION : fromOSGiVersion(max), range.getIncludeMaximum());
	}
}
