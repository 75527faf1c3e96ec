// Stand-in for the installer agent that calls this p2 layer: it starts the OSGi framework with
// Atomos, runs one command on the files a user writes, prints its result and stops the framework.
package com.ibm.cic.agent.core.host;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.atomos.Atomos;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.launch.Framework;

public class P2Host {

	/**
	 * Starts a framework that runs every bundle on the class path, this plug-in among them.
	 * 
	 * @param storage the framework's work folder
	 * @param installArea the osgi.install.area, that platform.xml site URLs are relative to
	 */
	public static Framework startFramework(File storage, File installArea) throws Exception {
		Map<String, String> config = new HashMap<String, String>();
		config.put("org.osgi.framework.storage", storage.getAbsolutePath()); //$NON-NLS-1$
		config.put("org.osgi.framework.storage.clean", "onFirstInit"); //$NON-NLS-1$ //$NON-NLS-2$
		config.put("osgi.install.area", installArea.toURI().toString()); //$NON-NLS-1$
		Framework framework = Atomos.newAtomos().newFramework(config);
		try {
			framework.init();
			framework.getBundleContext().addFrameworkListener(event -> {
				if (event.getType() == FrameworkEvent.ERROR) {
					System.err.println("ERROR " + event.getBundle().getSymbolicName() + ": " + event.getThrowable()); //$NON-NLS-1$ //$NON-NLS-2$
				}
			});
			framework.start();
		} catch (Exception e) {
			stopFramework(framework);
			throw e;
		}
		return framework;
	}

	public static void stopFramework(Framework framework) throws Exception {
		framework.stop();
		framework.waitForStop(60000);
	}
}
