package com.ibm.cic.agent.internal.core.p2;

import com.ibm.cic.agent.core.host.P2Host;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.osgi.framework.launch.Framework;

/**
 * Starts one framework for all tests of the JVM, the way the host does, and stops it after them.
 */
public class OsgiFramework implements BeforeAllCallback, ExtensionContext.Store.CloseableResource {

	static File root;

	private Framework framework;

	public void beforeAll(ExtensionContext context) throws Exception {
		context.getRoot().getStore(ExtensionContext.Namespace.GLOBAL).getOrComputeIfAbsent(OsgiFramework.class, k -> {
			try {
				root = Files.createTempDirectory("p2test").toFile(); //$NON-NLS-1$
				System.setProperty("cic.appDataLocation", new File(root, "appData").getPath()); //$NON-NLS-1$ //$NON-NLS-2$
				framework = P2Host.startFramework(new File(root, "osgi"), root); //$NON-NLS-1$
				return this;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	public void close() throws Exception {
		P2Host.stopFramework(framework);
	}
}
