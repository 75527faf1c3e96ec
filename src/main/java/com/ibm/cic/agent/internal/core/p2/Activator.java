package com.ibm.cic.agent.internal.core.p2;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The bundle activator of this plug-in; it keeps the bundle context through which P2Services
 * reaches the running framework.
 */
public class Activator implements BundleActivator {

	/**
	 * The Bundle-SymbolicName of META-INF/MANIFEST.MF.
	 */
	private static final String PLUGIN_ID = "com.ibm.cic.agent.core.p2"; //$NON-NLS-1$

	private static BundleContext context;

	public void start(BundleContext bundleContext) {
		context = bundleContext;
	}

	public void stop(BundleContext bundleContext) {
		context = null;
	}

	public static String getPluginId() {
		return PLUGIN_ID;
	}

	/**
	 * @return the context of the started bundle, or null when the bundle is not active
	 */
	static BundleContext getContext() {
		return context;
	}
}
