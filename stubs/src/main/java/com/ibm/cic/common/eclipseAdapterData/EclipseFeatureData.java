// Stand-in for the installer's Eclipse adapter module: an Eclipse feature by id and version.
package com.ibm.cic.common.eclipseAdapterData;

import org.osgi.framework.Version;

public class EclipseFeatureData implements IEclipseData {
	private final String id;
	private final Version version;

	public EclipseFeatureData(String id, String version) {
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
