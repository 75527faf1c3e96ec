// Stand-in for the installer's Eclipse adapter module: an Eclipse bundle by id and version.
package com.ibm.cic.common.eclipseAdapterData;

import org.osgi.framework.Version;

public class EclipseBundleData implements IEclipseData {
	private final String id;
	private final Version version;

	public EclipseBundleData(String id, String version) {
		this.id = id;
		this.version = Version.parseVersion(version);
	}

	public String getId() {
		return id;
	}

	public Version getVersion() {
		return version;
	}
}
