// Stand-in for the installer's model module: plain content with its properties; the properties name, description and provider
// make its Information.
package com.ibm.cic.common.core.model;

import java.util.Properties;

import org.osgi.framework.Version;

public class Content implements IContent {
	private final IIdentity identity;
	private final Version version;
	private final Properties properties = new Properties();

	public Content(String id, String version) {
		this.identity = new Identity(id);
		this.version = Version.parseVersion(version);
	}

	public IIdentity getIdentity() {
		return identity;
	}

	public Version getVersion() {
		return version;
	}

	public Information getInformation() {
		String name = properties.getProperty("name"); //$NON-NLS-1$
		return name == null ? null : new Information(name, properties.getProperty("description", name), properties.getProperty("provider", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	public Properties getProperties() {
		return properties;
	}

	public String getProperty(String name) {
		return properties.getProperty(name);
	}

	@Override
	public String toString() {
		return identity + " " + version; //$NON-NLS-1$
	}
}
