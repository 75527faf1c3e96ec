// Stand-in for the installer agent: an install context of a profile, with its named locations (configLocation,
// cacheLocation), its local properties, and the folders the agent created for it.
package com.ibm.cic.agent.core;

import com.ibm.cic.common.core.utils.FileUtil;

import java.io.File;
import java.util.Collection;
import java.util.Properties;

public class InstallContext {
	private final Profile profile;
	private final String uniqueId;
	private final String installLocation;
	private final Properties locations;
	private final Properties localProperties;
	private final Collection<File> createdDirectories;

	public InstallContext(Profile profile, String uniqueId, String installLocation, Properties locations, Properties localProperties, Collection<File> createdDirectories) {
		this.profile = profile;
		this.uniqueId = uniqueId;
		this.installLocation = installLocation;
		this.locations = locations;
		this.localProperties = localProperties;
		this.createdDirectories = createdDirectories;
	}

	public Profile getEnclosingProfile() {
		return profile;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public String getInstallLocation() {
		return installLocation;
	}

	public String getLocation(String name) {
		return locations.getProperty(name);
	}

	public String getLocalProperty(String key) {
		return localProperties.getProperty(key);
	}

	public void setLocalProperty(String key, String value) {
		localProperties.setProperty(key, value);
	}

	public boolean createdDirectory(File dir) {
		for (File created : createdDirectories) {
			if (FileUtil.filesAreSame(created, dir)) {
				return true;
			}
		}
		return false;
	}
}
