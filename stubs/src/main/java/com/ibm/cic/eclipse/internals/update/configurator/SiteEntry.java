// Stand-in for the installer's copy of the update configurator: a site of a platform.xml.
package com.ibm.cic.eclipse.internals.update.configurator;

import java.net.URL;

public class SiteEntry implements IPlatformConfiguration.ISiteEntry {
	final org.eclipse.update.internal.configurator.SiteEntry entry;

	SiteEntry(org.eclipse.update.internal.configurator.SiteEntry entry) {
		this.entry = entry;
	}

	public URL getURL() {
		return entry.getURL();
	}

	public void setSitePolicy(IPlatformConfiguration.ISitePolicy policy) {
		entry.setSitePolicy(((PlatformConfiguration.SitePolicy) policy).policy);
	}

	public void setUpdateable(boolean updateable) {
		entry.setUpdateable(updateable);
	}
}
