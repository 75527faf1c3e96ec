/*
 * Tests P2ArtifactsXmlWriter, which writes an artifacts.xml for a folder from the files in it.
 * Each result is loaded as a p2 artifact repository and its keys are collected. One test stores
 * the same folder with and without the cicRules flag; the other checks that a monitor cancelled in
 * advance yields a CANCEL status.
 */
package com.ibm.cic.agent.internal.core.p2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(OsgiFramework.class)
class P2ArtifactsXmlWriterTest {

	/**
	 * Creates the file and its parent folders, with the file's own name as content, so only the
	 * path matters to the writer.
	 */
	private static File touch(File dir, String name) throws Exception {
		File file = new File(dir, name);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), name);
		return file;
	}

	/**
	 * Writes artifacts.xml into location using a p2 agent on location/p2, loads it, and returns
	 * its keys as sorted classifier,id,version strings.
	 */
	private static Set<String> store(File location, boolean cicRules) throws Exception {
		P2Services services = new P2Services(new File(location, "p2")); //$NON-NLS-1$
		try {
			assertTrue(new P2ArtifactsXmlWriter(location, services).store(cicRules, new NullProgressMonitor()).isOK());
			IArtifactRepositoryManager manager = services.getArtifactRepoMan();
			IArtifactRepository repository = manager.loadRepository(location.toURI(), null);
			Set<String> keys = new TreeSet<String>();
			// The match query with the expression true selects every artifact key of the
			// repository.
			for (IArtifactKey key : repository.query(QueryUtil.createMatchQuery(IArtifactKey.class, "true"), null)) { //$NON-NLS-1$
				keys.add(key.toString());
			}
			// Forgets the repository in the manager, so a later load of the same URI reads the
			// file again.
			manager.removeRepository(location.toURI());
			return keys;
		} finally {
			services.dispose();
		}
	}

	@Test
	void namesWithAVersionBecomeArtifacts() throws Exception {
		File cache = new File(OsgiFramework.root, "writer/cache"); //$NON-NLS-1$
		touch(cache, "plugins/a.b_1.0.0.v1.jar"); //$NON-NLS-1$
		touch(cache, "plugins/c.gtk.linux.x86_64_2.0.0/META-INF/MANIFEST.MF"); //$NON-NLS-1$
		touch(cache, "plugins/noversion.jar"); //$NON-NLS-1$
		touch(cache, "plugins/d_1.0.0.txt"); //$NON-NLS-1$
		touch(cache, "features/f_3.0.0/feature.xml"); //$NON-NLS-1$
		touch(cache, "native/n_1.0.0.zip"); //$NON-NLS-1$
		touch(cache, "binary/x_1.0.0"); //$NON-NLS-1$
		touch(cache, "artifacts.xml"); //$NON-NLS-1$
		// With cicRules, versioned names under plugins and features become bundles and features,
		// whether jar or folder, and native/n_1.0.0.zip becomes the binary n 1.0.0. noversion.jar,
		// d_1.0.0.txt and binary/x_1.0.0 are left out, and the touched artifacts.xml is replaced.
		assertEquals(Set.of("osgi.bundle,a.b,1.0.0.v1", "osgi.bundle,c.gtk.linux.x86_64,2.0.0", "org.eclipse.update.feature,f,3.0.0", "binary,n,1.0.0"), store(cache, true)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		String xml = Files.readString(new File(cache, "artifacts.xml").toPath()); //$NON-NLS-1$
		// The folder bundle and feature are marked with the artifact.folder property.
		assertTrue(xml.contains("<property name='artifact.folder' value='true'/>")); //$NON-NLS-1$

		// Without cicRules the native zip is dropped and binary/x_1.0.0 becomes the binary
		// artifact instead.
		assertEquals(Set.of("osgi.bundle,a.b,1.0.0.v1", "osgi.bundle,c.gtk.linux.x86_64,2.0.0", "org.eclipse.update.feature,f,3.0.0", "binary,x,1.0.0"), store(cache, false)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	@Test
	void aCancelledBatchIsReported() throws Exception {
		File cache = new File(OsgiFramework.root, "writer/cancelled"); //$NON-NLS-1$
		touch(cache, "plugins/a_1.0.0.jar"); //$NON-NLS-1$
		NullProgressMonitor monitor = new NullProgressMonitor();
		// The monitor is cancelled before store starts.
		monitor.setCanceled(true);
		P2Services services = new P2Services(new File(cache, "p2")); //$NON-NLS-1$
		try {
			assertEquals(IStatus.CANCEL, new P2ArtifactsXmlWriter(cache, services).store(true, monitor).getSeverity());
		} finally {
			services.dispose();
		}
	}
}
