// Stand-in for the installer agent: a plain profile. Its data holds os, ws, arch and the profile data; adapter storage
// lies in its folder.
package com.ibm.cic.agent.core;

import com.ibm.cic.agent.core.api.IProfile;
import com.ibm.cic.agent.internal.core.InstallRegistry;
import com.ibm.cic.common.core.model.IOffering;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class Profile implements IProfile {
	private final String profileId;
	private final File location;
	private final boolean existingEclipse;
	private final Properties data;
	private final InstallRegistry.ProfileInstallRegistry installRegistry;
	private final List<InstallContext> installContexts = new ArrayList<InstallContext>();

	public Profile(String profileId, File location, boolean existingEclipse, Properties data, InstallRegistry.ProfileInstallRegistry installRegistry) {
		this.profileId = profileId;
		this.location = location;
		this.existingEclipse = existingEclipse;
		this.data = data;
		this.installRegistry = installRegistry;
	}

	public String getProfileId() {
		return profileId;
	}

	public String getOS() {
		return data.getProperty("os"); //$NON-NLS-1$
	}

	public String getWS() {
		return data.getProperty("ws"); //$NON-NLS-1$
	}

	public String getArch() {
		return data.getProperty("arch"); //$NON-NLS-1$
	}

	public String getData(String key) {
		return data.getProperty(key);
	}

	public boolean isExistingEclipseProfile() {
		return existingEclipse;
	}

	public File getAdapterStorage(String adapterId) {
		return new File(location, adapterId);
	}

	public InstallRegistry.ProfileInstallRegistry getInstallRegistry() {
		return installRegistry;
	}

	public List<InstallContext> getInstallContexts() {
		return installContexts;
	}

	public InstallContext findInstallContext(String id) {
		for (InstallContext context : installContexts) {
			if (context.getUniqueId().equals(id)) {
				return context;
			}
		}
		return null;
	}

	public IOffering findOffering(String id) {
		for (IOffering offering : installRegistry.getInstalledOfferings()) {
			if (offering.getIdentity().getId().equals(id)) {
				return offering;
			}
		}
		return null;
	}
}
