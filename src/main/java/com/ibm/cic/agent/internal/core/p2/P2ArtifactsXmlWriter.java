/*
 * Rebuilds the artifact index of a simple p2 repository for a directory on disk. It deletes any
 * existing artifacts.xml, creates a fresh simple repository at that location, and registers a
 * descriptor for each versioned entry in the features, plugins and binary (or native)
 * subdirectories. store runs all three scans in one batch. addArtifactFiles turns each entry name
 * into an id and version, and addDescriptor builds the key and descriptor. The finally block
 * removes the repository from the manager whether the batch succeeds, is cancelled or fails.
 */
package com.ibm.cic.agent.internal.core.p2;

import com.ibm.cic.common.core.internal.utils.CicConstants;
import com.ibm.cic.common.core.utils.FileUtil;
import com.ibm.cic.common.core.utils.SplitIdVersionUtil;
import com.ibm.cic.common.core.utils.SplitProgressMonitor;
import com.ibm.cic.p2.model.CicP2Model;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.equinox.internal.p2.artifact.repository.simple.SimpleArtifactDescriptor;
import org.eclipse.equinox.internal.p2.artifact.repository.simple.SimpleArtifactRepository;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.repository.IRunnableWithProgress;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.osgi.framework.Version;

public class P2ArtifactsXmlWriter {

	/**
	 * Each row pairs a classifier filter with a location pattern. For example, a bundle maps to
	 * plugins/id_version.jar and a binary to native/id_version.zip. These rules are installed only
	 * when store is called with useCicMappingRules set.
	 */
	private static final String[][] CIC_MAPPING_RULES = {
			{ "(& (classifier=osgi.bundle))", "${repoUrl}/plugins/${id}_${version}.jar" }, //$NON-NLS-1$ //$NON-NLS-2$
			{ "(& (classifier=binary))", "${repoUrl}/native/${id}_${version}.zip" }, //$NON-NLS-1$ //$NON-NLS-2$
			{ "(& (classifier=org.eclipse.update.feature))", "${repoUrl}/features/${id}_${version}.jar" } //$NON-NLS-1$ //$NON-NLS-2$
	};

	// Repository property marking an artifact stored as a folder
	private static final String ARTIFACT_FOLDER = "artifact.folder"; //$NON-NLS-1$

	private final File repositoryLocation;
	private final P2Services p2Services;

	public P2ArtifactsXmlWriter(File repositoryLocation, P2Services p2Services) {
		this.repositoryLocation = repositoryLocation;
		this.p2Services = p2Services;
	}

	/**
	 * Returns the batch status, CANCEL_STATUS on cancellation, or an ERROR status wrapping any
	 * other exception. The monitor must not be null, because the finally block calls done on it.
	 */
	public IStatus store(final boolean useCicMappingRules, IProgressMonitor monitor) {

		// Get the repository manager
		IArtifactRepositoryManager manager = p2Services.getArtifactRepoMan();
		try {
			// erase the original artifacts.xml file (don't bother keeping old data)
			File artifactsXml = new File(repositoryLocation, P2Constants.ARTIFACTS_XML_NAME);
			// Only a regular file is removed; if it is absent, nothing is deleted.
			if (artifactsXml.isFile()) {
				FileUtil.rm(artifactsXml);
			}

			// Create repository
			final IArtifactRepository repository = manager.createRepository(repositoryLocation.toURI(), repositoryLocation.getAbsolutePath(), IArtifactRepositoryManager.TYPE_SIMPLE_REPOSITORY, null);

			if (useCicMappingRules) {
				// The cast assumes the manager returned a simple repository for
				// TYPE_SIMPLE_REPOSITORY.
				SimpleArtifactRepository sar = (SimpleArtifactRepository) repository;
				sar.setRules(CIC_MAPPING_RULES);
			}

			return repository.executeBatch(new IRunnableWithProgress() {

				public void run(IProgressMonitor mon) throws OperationCanceledException {
					// Weights 2, 8 and 2 give features, bundles and binaries 1/6, 2/3 and 1/6 of
					// the progress. The three next() calls consume them in that order.
					SplitProgressMonitor spm = new SplitProgressMonitor(mon, new int[] { 2, 8, 2 });
					String jarExt = CicConstants.getJarFileDotExt();
					// add features
					addArtifactFiles(repository, repositoryLocation, P2Constants.FEATURE_CLASSIFIER, P2Constants.FEATURES_DIR_NAME, jarExt, spm.next());
					// add bundles
					addArtifactFiles(repository, repositoryLocation, P2Constants.BUNDLE_CLASSIFIER, P2Constants.PLUGINS_DIR_NAME, jarExt, spm.next());

					// add binary
					String binDirName, binExt;
					// With the mapping rules, binaries are read from the native directory and must
					// carry the zip extension, matching the native rule. Otherwise every file in
					// the binary directory is accepted and its whole name is parsed.
					if (useCicMappingRules) {
						binDirName = P2Constants.NATIVE_DIR_NAME;
						binExt = CicConstants.getZipFileDotExt();
					} else {
						binDirName = P2Constants.BINARY_DIR_NAME;
						binExt = null;
					}
					addArtifactFiles(repository, repositoryLocation, P2Constants.BINARY_CLASSIFIER, binDirName, binExt, spm.next());
					spm.done();
				}

			}, monitor);
		} catch (OperationCanceledException e) {
			return Status.CANCEL_STATUS;
		} catch (Exception e) {
			return new Status(IStatus.ERROR, Activator.getPluginId(), e.getMessage(), e);
		} finally {
			// Runs on every outcome, including a failure inside the batch.
			manager.removeRepository(repositoryLocation.toURI());
			monitor.done();
		}
	}

	/**
	 * A null listing, from a missing directory or a non-directory, returns before beginTask. Total
	 * work equals the entry count, but only entries that get a descriptor consume a unit.
	 */
	private void addArtifactFiles(IArtifactRepository repository, File parentDir, String classifier, String subDirName, String dotExt, IProgressMonitor monitor) {
		File subDir = new File(parentDir, subDirName);
		final File[] files = subDir.listFiles();
		if (files == null) {
			return;
		}
		monitor.beginTask("", files.length); //$NON-NLS-1$
		final ArrayList<File> dirs = new ArrayList<File>(files.length);
		for (File file : files) {
			if (monitor.isCanceled()) {
				throw new OperationCanceledException();
			}
			if (file.isDirectory()) {
				dirs.add(file);
			} else {
				String name = file.getName();
				// Ignore files if they don't match an extension (if they're not supported) 
				if (dotExt == null || name.endsWith(dotExt)) {
					String idAndVersionString;
					if (dotExt != null) {
						// Strips the extension before parsing. For example, with ".jar",
						// "a.b_1.0.0.jar" becomes "a.b_1.0.0".
						idAndVersionString = name.substring(0, name.length() - dotExt.length());
					} else {
						idAndVersionString = name;
					}
					Object[] idAndVersion = SplitIdVersionUtil.splitIdUnderscoreVersion(idAndVersionString);
					String id = (String) idAndVersion[0];
					Version version = (Version) idAndVersion[1];
					// Names that yield no version are skipped silently.
					if (version != null) {
						addDescriptor(repository, classifier, id, version, file, new SubProgressMonitor(monitor, 1));
					}
				}
			}
		}

		// Do directories separately so that all files first added
		for (File dir : dirs) {
			if (monitor.isCanceled()) {
				throw new OperationCanceledException();
			}

			// Directory
			String name = dir.getName();
			// Directory names carry no extension, so the full name is parsed.
			Object[] idAndVersion = SplitIdVersionUtil.splitIdUnderscoreVersion(name);
			String id = (String) idAndVersion[0];
			Version version = (Version) idAndVersion[1];
			if (version == null) {
				continue; // not valid version
			}

			addDescriptor(repository, classifier, id, version, dir, new SubProgressMonitor(monitor, 1));
		}

	}

	private void addDescriptor(IArtifactRepository repository, String classifier, String id, Version version, File f, IProgressMonitor monitor) {
		// The OSGi version is converted to the p2 form before building the key.
		IArtifactKey key = repository.createArtifactKey(classifier, id, CicP2Model.fromOSGiVersion(version));
		IArtifactDescriptor descriptor = repository.createArtifactDescriptor(key);
		SimpleArtifactDescriptor sad = (SimpleArtifactDescriptor) descriptor;
		// give the descriptor a size
		long size = f.isDirectory() ? 4096 : f.length();
		sad.setProperty("download.size", String.valueOf(size)); //$NON-NLS-1$

		// If a directory, add a special descriptor to indicate so
		if (f.isDirectory()) {
			// The flag is stored as a repository property with the value "true", not as a
			// descriptor property.
			sad.setRepositoryProperty(ARTIFACT_FOLDER, Boolean.TRUE.toString());
		}
		repository.addDescriptor(descriptor, monitor);
	}

}
