// Stand-in for the installer's copy of the update configurator: a platform.xml, read and written through
// org.eclipse.update.configurator.
package com.ibm.cic.eclipse.internals.update.configurator;

import java.io.IOException;
import java.net.URL;

public interface IPlatformConfiguration {

	interface ISiteEntry {
		URL getURL();

		void setSitePolicy(ISitePolicy policy);
	}

	interface ISitePolicy {
	}

	ISiteEntry findConfiguredSite(URL url);

	ISitePolicy createSitePolicy(int type, String[] list);

	ISiteEntry createSiteEntry(URL url, ISitePolicy policy);

	void configureSite(ISiteEntry site);

	void unconfigureSite(ISiteEntry site);

	void isTransient(boolean value);

	void save() throws IOException;
}
