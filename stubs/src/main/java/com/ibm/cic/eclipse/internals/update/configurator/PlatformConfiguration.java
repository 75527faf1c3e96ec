// Stand-in for the installer's copy of the update configurator: hands each call on to
// org.eclipse.update.internal.configurator.PlatformConfiguration. Its site URLs are written
// relative to the framework's osgi.install.area, which the host sets to the install location.
package com.ibm.cic.eclipse.internals.update.configurator;

import java.io.IOException;
import java.net.URL;

public class PlatformConfiguration implements IPlatformConfiguration {

	static class SitePolicy implements ISitePolicy {
		final org.eclipse.update.configurator.IPlatformConfiguration.ISitePolicy policy;

		SitePolicy(org.eclipse.update.configurator.IPlatformConfiguration.ISitePolicy policy) {
			this.policy = policy;
		}
	}

	private final org.eclipse.update.internal.configurator.PlatformConfiguration configuration;

	/**
	 * Reads the platform.xml at the URL, or starts an empty one if there is none.
	 * 
	 * @param installLocation the URL that platform: URLs of the file resolve against
	 * @param createRootSite unused: no site is made for the install location
	 * @param refresh unused: the sites are read as the file lists them
	 */
	public PlatformConfiguration(URL url, URL installLocation, boolean createRootSite, boolean refresh) throws Exception {
		configuration = new org.eclipse.update.internal.configurator.PlatformConfiguration(url, installLocation);
	}

	public ISiteEntry findConfiguredSite(URL url) {
		org.eclipse.update.configurator.IPlatformConfiguration.ISiteEntry site = configuration.findConfiguredSite(url);
		return site == null ? null : new SiteEntry((org.eclipse.update.internal.configurator.SiteEntry) site);
	}

	public ISitePolicy createSitePolicy(int type, String[] list) {
		return new SitePolicy(configuration.createSitePolicy(type, list));
	}

	public ISiteEntry createSiteEntry(URL url, ISitePolicy policy) {
		return new SiteEntry((org.eclipse.update.internal.configurator.SiteEntry) configuration.createSiteEntry(url, ((SitePolicy) policy).policy));
	}

	public void configureSite(ISiteEntry site) {
		configuration.configureSite(((SiteEntry) site).entry);
	}

	public void unconfigureSite(ISiteEntry site) {
		configuration.unconfigureSite(((SiteEntry) site).entry);
	}

	public void isTransient(boolean value) {
		configuration.isTransient(value);
	}

	public void save() throws IOException {
		configuration.save();
	}
}
