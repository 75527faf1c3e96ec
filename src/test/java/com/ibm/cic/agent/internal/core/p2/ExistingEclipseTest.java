/*
 * Tests the agent against an Eclipse it did not install itself. A sample copy is first installed
 * with tool-1.0. A config.ini that names that install's p2 data area and profile then turns it
 * into an existing Eclipse, described by the eclipse/profile.properties of the same copy. One test
 * checks that qualifying tool-1.0 and addon-1.0 together reports only the addon as new. The other
 * installs and uninstalls the addon and checks the plugins folder, the unit history, platform.xml
 * and the p2 profile after each step.
 */
package com.ibm.cic.agent.internal.core.p2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.cic.common.core.utils.FileUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.internal.p2.metadata.IRequiredCapability;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Qualify, install and uninstall on an existing Eclipse: the install that the sample profile makes,
 * with a config.ini naming its p2 data area and profile.
 */
@ExtendWith(OsgiFramework.class)
class ExistingEclipseTest {

	/**
	 * Builds the existing Eclipse in a fresh sample copy and returns its profile file; the first
	 * install may end with any status short of ERROR.
	 */
	static File eclipse() throws Exception {
		File sample = OsgiFramework.sample();
		assertFalse(OsgiFramework.run(new File(sample, "profile.properties"), "install", "tool-1.0").status.matches(IStatus.ERROR)); //$NON-NLS-1$ //$NON-NLS-2$
		File config = new File(sample, "install/configuration"); //$NON-NLS-1$
		// @config.dir/../p2 points to install/p2, the data area the first install created, and
		// sample is the profile id it used.
		Files.writeString(new File(config, "config.ini").toPath(), "eclipse.p2.data.area=@config.dir/../p2\neclipse.p2.profile=sample\n"); //$NON-NLS-1$ //$NON-NLS-2$
		new File(config, "org.eclipse.update").mkdirs(); //$NON-NLS-1$
		// platform.xml starts as an empty config, so the install and uninstall below have a file
		// to add a site to and remove it from.
		Files.writeString(new File(config, "org.eclipse.update/platform.xml").toPath(), InstallJobTest.PLATFORM_XML); //$NON-NLS-1$
		return new File(sample, "eclipse/profile.properties"); //$NON-NLS-1$
	}

	@Test
	void qualifyKeepsOnlyWhatThePlanAdds() throws Exception {
		// The tool is already in the p2 profile, so the plan only adds the addon; the one printed
		// pair has null on its old side.
		OsgiFramework.Result result = OsgiFramework.run(eclipse(), "qualify", "tool-1.0", "addon-1.0"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(result.status.isOK());
		assertEquals("[null -> com.example.addon.bundles 1.0.0]", result.out.trim()); //$NON-NLS-1$
	}

	@Test
	void installAndUninstall() throws Exception {
		File profileFile = eclipse();
		File sample = profileFile.getParentFile().getParentFile();
		File platformXml = new File(sample, "install/configuration/org.eclipse.update/platform.xml"); //$NON-NLS-1$
		// Listing taken before the addon install; it must be the same afterwards.
		String[] plugins = new File(sample, "install/plugins").list(); //$NON-NLS-1$
		assertTrue(OsgiFramework.run(profileFile, "install", "addon-1.0").status.isOK()); //$NON-NLS-1$ //$NON-NLS-2$
		assertArrayEquals(plugins, new File(sample, "install/plugins").list()); //$NON-NLS-1$
		// The unit history of the existing Eclipse marks the addon INSTALLED and has no entry for
		// the tool, which the p2 profile already held.
		Properties history = FileUtil.readProperties(new File(sample, "eclipse/p2Eclipse/existingEclipse/unitHistory.properties")); //$NON-NLS-1$
		assertEquals(P2EclipseQualificationHistory.INSTALLED, history.getProperty("com.example.addon")); //$NON-NLS-1$
		assertNull(history.getProperty("com.example.tool")); //$NON-NLS-1$
		String xml = Files.readString(platformXml.toPath());
		assertTrue(xml.contains("list=\"plugins/com.example.addon_1.0.0/\""), xml); //$NON-NLS-1$
		P2Services services = new P2Services(new File(sample, "install/p2")); //$NON-NLS-1$
		try {
			IProfile profile = services.getProfileRegistry().getProfile("sample"); //$NON-NLS-1$
			// The group IU named eclipse must require the addon feature group at exactly 1.0.0, a
			// range whose two ends are equal.
			IInstallableUnit group = profile.query(QueryUtil.createIUQuery("eclipse"), null).iterator().next(); //$NON-NLS-1$
			IRequiredCapability feature = (IRequiredCapability) group.getRequirements().stream().filter(r -> ((IRequiredCapability) r).getName().equals("com.example.addon.feature.group")).findFirst().get(); //$NON-NLS-1$
			assertEquals("[1.0.0,1.0.0]", feature.getRange().toString()); //$NON-NLS-1$
		} finally {
			services.dispose();
		}

		// Uninstall must take the site out of platform.xml and the addon out of the history, while
		// config.ini and the sample profile stay, since they belong to the existing Eclipse.
		assertTrue(OsgiFramework.run(profileFile, "uninstall", "addon-1.0").status.isOK()); //$NON-NLS-1$ //$NON-NLS-2$
		assertFalse(Files.readString(platformXml.toPath()).contains("<site")); //$NON-NLS-1$
		assertNull(FileUtil.readProperties(new File(sample, "eclipse/p2Eclipse/existingEclipse/unitHistory.properties")).getProperty("com.example.addon")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(new File(sample, "install/configuration/config.ini").isFile()); //$NON-NLS-1$
		services = new P2Services(new File(sample, "install/p2")); //$NON-NLS-1$
		try {
			assertNotNull(services.getProfileRegistry().getProfile("sample")); //$NON-NLS-1$
		} finally {
			services.dispose();
		}
	}
}
