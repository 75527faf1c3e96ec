package com.ibm.cic.agent.internal.core.p2;

import com.ibm.cic.agent.core.host.P2Host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.osgi.framework.launch.Framework;

/**
 * Starts one framework for all tests of the JVM, the way the host does, and stops it after them;
 * runs host commands on copies of README's sample.
 */
public class OsgiFramework implements BeforeAllCallback, ExtensionContext.Store.CloseableResource {

	static File root;
	private static int copies;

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
		System.setProperty("cic.agent.p2.enabled", "true"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public void close() throws Exception {
		P2Host.stopFramework(framework);
	}

	/**
	 * @return a new copy of the sample folder
	 */
	static File sample() throws Exception {
		Path from = new File("sample").toPath(); //$NON-NLS-1$
		Path to = new File(root, "sample" + copies++).toPath(); //$NON-NLS-1$
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				Files.copy(path, to.resolve(from.relativize(path)), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		return to.toFile();
	}

	/**
	 * Runs a host command on the profile file with the offering folders of the same sample copy.
	 */
	static Result run(File profileFile, String command, String... offerings) throws Exception {
		List<String> dirs = new ArrayList<String>();
		for (String offering : offerings) {
			dirs.add(new File(sampleOf(profileFile), offering).getPath());
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		P2Host host = new P2Host(profileFile, dirs);
		IStatus status = host.run(command, new PrintStream(out, true));
		return new Result(status, out.toString());
	}

	private static File sampleOf(File profileFile) {
		File dir = profileFile.getAbsoluteFile().getParentFile();
		return Arrays.asList(dir.list()).contains("tool-1.0") ? dir : dir.getParentFile(); //$NON-NLS-1$
	}

	static class Result {
		final IStatus status;
		final String out;

		Result(IStatus status, String out) {
			this.status = status;
			this.out = out;
		}
	}
}
