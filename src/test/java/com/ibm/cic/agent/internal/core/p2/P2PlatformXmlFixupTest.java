/*
 * Tests P2PlatformXmlFixup on one install and cache. The site it writes into platform.xml lists
 * the cached bundles of the given units, narrowed to those the qualification history marks
 * installed when a history is set. The final uninstall takes the site out. The history is held by
 * the P2Engine singleton, so the test clears it before and after setting its own.
 */
package com.ibm.cic.agent.internal.core.p2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.internal.p2.metadata.ArtifactKey;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.Version;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(OsgiFramework.class)
class P2PlatformXmlFixupTest {

	/**
	 * Builds a bundle IU at 1.0.0 that provides its id in the bundle namespace and carries one
	 * bundle artifact with the same id and version.
	 */
	private static IInstallableUnit bundle(String id) {
		MetadataFactory.InstallableUnitDescription description = new MetadataFactory.InstallableUnitDescription();
		description.setId(id);
		description.setVersion(Version.createOSGi(1, 0, 0));
		description.addProvidedCapabilities(java.util.Collections.singleton(MetadataFactory.createProvidedCapability(P2Constants.NAMESPACE_BUNDLE_ID, id, description.getVersion())));
		description.setArtifacts(new IArtifactKey[] { new ArtifactKey(P2Constants.BUNDLE_CLASSIFIER, id, description.getVersion()) });
		return MetadataFactory.createInstallableUnit(description);
	}

	@Test
	void siteListsTheCachedBundlesOfTheHistoryAndGoesOnFinalUninstall() throws Exception {
		File dir = new File(OsgiFramework.root, "fixup"); //$NON-NLS-1$
		File install = new File(dir, "install"); //$NON-NLS-1$
		File config = new File(install, "configuration"); //$NON-NLS-1$
		File cache = new File(dir, "cache"); //$NON-NLS-1$
		// Only a and b exist in the cache, a as a folder and b as a jar; c has no file, and the
		// feature group unit has no bundle artifact.
		new File(cache, "plugins/a_1.0.0").mkdirs(); //$NON-NLS-1$
		Files.writeString(new File(cache, "plugins/b_1.0.0.jar").toPath(), "b"); //$NON-NLS-1$ //$NON-NLS-2$
		IInstallableUnit[] units = { bundle("a"), bundle("b"), bundle("c"), UtilsTest.unit("f.feature.group", "1.0.0", false) }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		P2Engine.getInstance().setQualificationHistory(null);
		// Without platform.xml, the install-side fixup returns WARNING, while the final uninstall
		// (last argument true) returns OK.
		assertEquals(IStatus.WARNING, new P2PlatformXmlFixup(install, config, cache, units, false).perform().getSeverity());
		assertTrue(new P2PlatformXmlFixup(install, config, cache, units, true).perform().isOK());

		File xml = new File(config, "org.eclipse.update/platform.xml"); //$NON-NLS-1$
		xml.getParentFile().mkdirs();
		Files.writeString(xml.toPath(), InstallJobTest.PLATFORM_XML);
		assertTrue(new P2PlatformXmlFixup(install, config, cache, units, false).perform().isOK());
		// The site lists the folder a with a trailing slash and the jar b; c, which has no file in
		// the cache, is left out.
		assertTrue(Files.readString(xml.toPath()).contains("list=\"plugins/a_1.0.0/,plugins/b_1.0.0.jar\"")); //$NON-NLS-1$

		// History that reports only b as installed.
		P2EclipseQualificationHistory history = new P2EclipseQualificationHistory(null) {
			@Override
			public boolean isInstalled(String id) {
				return id.equals("b"); //$NON-NLS-1$
			}
		};
		P2Engine.getInstance().setQualificationHistory(history);
		try {
			// With this history set, a drops out of the site list.
			assertTrue(new P2PlatformXmlFixup(install, config, cache, units, false).perform().isOK());
		} finally {
			// Cleared in finally, because the singleton outlives this test.
			P2Engine.getInstance().setQualificationHistory(null);
		}
		assertTrue(Files.readString(xml.toPath()).contains("list=\"plugins/b_1.0.0.jar\"")); //$NON-NLS-1$

		// The final uninstall removes the whole site element.
		assertTrue(new P2PlatformXmlFixup(install, config, cache, units, true).perform().isOK());
		assertFalse(Files.readString(xml.toPath()).contains("<site")); //$NON-NLS-1$
	}
}
