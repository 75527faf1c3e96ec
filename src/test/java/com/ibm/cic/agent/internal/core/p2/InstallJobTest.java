/*
 * Drives one install through its whole life in a fresh sample copy: it installs tool-1.0, updates
 * to tool-2.0 and uninstalls, each through the host, and checks the files and the p2 profile
 * between steps. The agent's saved state in agent.properties ties the steps together.
 * assertProfile compares the profile id, data area and profile version recorded there with the p2
 * profile, which it reads through a separate P2Services. The steps must run in this order, since
 * each builds on the install the previous one left.
 */
package com.ibm.cic.agent.internal.core.p2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.cic.common.core.utils.FileURLUtil;
import com.ibm.cic.common.core.utils.FileUtil;
import com.ibm.cic.eclipse.internals.update.configurator.PlatformConfiguration;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Install, update and uninstall of an offering in an install that the agent manages.
 */
@ExtendWith(OsgiFramework.class)
class InstallJobTest {

	/**
	 * Empty platform.xml config; ExistingEclipseTest and P2PlatformXmlFixupTest reuse it as their
	 * starting file.
	 */
	static final String PLATFORM_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<config date=\"0\" transient=\"false\" version=\"3.0\">\n</config>\n"; //$NON-NLS-1$

	@Test
	void installUpdateAndUninstall() throws Exception {
		File sample = OsgiFramework.sample();
		File profileFile = new File(sample, "profile.properties"); //$NON-NLS-1$
		File install = new File(sample, "install"); //$NON-NLS-1$
		File config = new File(install, "configuration"); //$NON-NLS-1$
		// The first install is expected to end with WARNING; the second, run after platform.xml is
		// written, with OK.
		assertEquals(IStatus.WARNING, OsgiFramework.run(profileFile, "install", "tool-1.0").status.getSeverity()); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(new File(install, "plugins/org.eclipse.equinox.launcher_1.0.0").isDirectory()); //$NON-NLS-1$
		assertTrue(new File(install, "artifacts.xml").isFile()); //$NON-NLS-1$
		String cacheXml = Files.readString(new File(sample, "cache/artifacts.xml").toPath()); //$NON-NLS-1$
		// The cache artifacts.xml holds a mapping rule built from ${repoUrl}, ${id} and ${version}
		// for native zips, and lists the tool feature at 2.0.0.
		assertTrue(cacheXml.contains("${repoUrl}/native/${id}_${version}.zip")); //$NON-NLS-1$
		assertTrue(cacheXml.contains("classifier='org.eclipse.update.feature' id='com.example.tool' version='2.0.0'")); //$NON-NLS-1$
		Properties state = FileUtil.readProperties(new File(sample, "agent.properties")); //$NON-NLS-1$
		// The agent saved the p2 profile id and data area as local properties of the install
		// context.
		assertEquals("sample", state.getProperty("local.P2_PROFILE_ID")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(new File(install, "p2").getPath(), state.getProperty("local.P2_DATA_AREA")); //$NON-NLS-1$ //$NON-NLS-2$
		// Kept so the version after the update can be checked to differ.
		String firstVersion = state.getProperty("local.P2_PROFILE_VERSION"); //$NON-NLS-1$
		// After the first install the profile records the cache URI as its cache extension.
		assertProfile(install, "1.0.0", firstVersion, new File(sample, "cache").toURI().toString()); //$NON-NLS-1$ //$NON-NLS-2$

		new File(config, "org.eclipse.update").mkdirs(); //$NON-NLS-1$
		Files.writeString(new File(config, "org.eclipse.update/platform.xml").toPath(), PLATFORM_XML); //$NON-NLS-1$
		assertTrue(OsgiFramework.run(profileFile, "install", "tool-2.0").status.isOK()); //$NON-NLS-1$ //$NON-NLS-2$
		// The update replaces the launcher 1.0.0 folder with 2.0.0, which is then the only entry
		// in plugins.
		assertArrayEquals(new String[] { "org.eclipse.equinox.launcher_2.0.0" }, new File(install, "plugins").list()); //$NON-NLS-1$ //$NON-NLS-2$
		String secondVersion = FileUtil.readProperties(new File(sample, "agent.properties")).getProperty("local.P2_PROFILE_VERSION"); //$NON-NLS-1$ //$NON-NLS-2$
		assertFalse(secondVersion.equals(firstVersion));
		// null skips the cache extension check for the updated profile.
		assertProfile(install, "2.0.0", secondVersion, null); //$NON-NLS-1$
		String platformXml = Files.readString(new File(config, "org.eclipse.update/platform.xml").toPath()); //$NON-NLS-1$
		// The site list in platform.xml names the new launcher and then the tool, both at 2.0.0.
		assertTrue(platformXml.contains("list=\"plugins/org.eclipse.equinox.launcher_2.0.0/,plugins/com.example.tool_2.0.0/\""), platformXml); //$NON-NLS-1$
		File xml = new File(config, "org.eclipse.update/platform.xml"); //$NON-NLS-1$
		PlatformConfiguration configuration = new PlatformConfiguration(FileURLUtil.toUnescapedFileURL(xml), FileURLUtil.toUnescapedFileURL(install), false, false);
		// Reading platform.xml back through PlatformConfiguration, the cache folder, given by its
		// canonical path, must be a configured site.
		assertNotNull(configuration.findConfiguredSite(FileURLUtil.toUnescapedFileURL(new File(sample, "cache").getCanonicalFile()))); //$NON-NLS-1$

		assertTrue(OsgiFramework.run(profileFile, "uninstall", "tool-2.0").status.isOK()); //$NON-NLS-1$ //$NON-NLS-2$
		// A full uninstall removes the install's artifacts.xml and the whole configuration folder,
		// and the sample profile is gone from the data area.
		assertFalse(new File(install, "artifacts.xml").exists()); //$NON-NLS-1$
		assertFalse(config.exists());
		P2Services services = new P2Services(new File(install, "p2")); //$NON-NLS-1$
		try {
			assertNull(services.getProfileRegistry().getProfile("sample")); //$NON-NLS-1$
		} finally {
			services.dispose();
		}
	}

	/**
	 * Checks the p2 profile holds the tool at the version, under the group IU of the saved version.
	 */
	private static void assertProfile(File install, String toolVersion, String groupVersion, String cacheExtension) throws Exception {
		P2Services services = new P2Services(new File(install, "p2")); //$NON-NLS-1$
		try {
			IProfile profile = services.getProfileRegistry().getProfile("sample"); //$NON-NLS-1$
			// Exactly one IU has the id sample: the group IU, whose version must be the profile
			// version the agent saved.
			assertEquals(1, profile.query(QueryUtil.createIUQuery("sample"), null).toUnmodifiableSet().size()); //$NON-NLS-1$
			IInstallableUnit group = profile.query(QueryUtil.createIUQuery("sample"), null).iterator().next(); //$NON-NLS-1$
			assertEquals(groupVersion, group.getVersion().toString());
			IInstallableUnit tool = profile.query(QueryUtil.createIUQuery("com.example.tool"), null).iterator().next(); //$NON-NLS-1$
			assertEquals(toolVersion, tool.getVersion().toString());
			// The install also needs an IU with id tooling.linux.com.example.tool in the profile.
			assertFalse(profile.query(QueryUtil.createIUQuery("tooling.linux.com.example.tool"), null).isEmpty()); //$NON-NLS-1$
			// null skips the check, for profiles where the cache extension is not expected.
			if (cacheExtension != null) {
				assertEquals(cacheExtension, profile.getProperty(P2Constants.CACHE_EXTENSIONS));
			}
		} finally {
			services.dispose();
		}
	}
}
