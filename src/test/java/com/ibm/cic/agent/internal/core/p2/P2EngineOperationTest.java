/*
 * Tests edge cases of the p2 engine operation, running the host on fresh sample copies. The cases
 * are p2 switched off, offering references edited to name a missing unit or to drop the feature
 * jar, and the version given to a new profile. editRefs rewrites tool-1.0/offering.properties of a
 * copy by plain text replacement before the run.
 */
package com.ibm.cic.agent.internal.core.p2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.cic.agent.core.AgentJob;
import com.ibm.cic.agent.core.InstallContext;
import com.ibm.cic.common.core.model.InstallableUnitPair;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(OsgiFramework.class)
class P2EngineOperationTest {

	/**
	 * Replaces text in the tool-1.0 offering file and returns the profile file of the same copy.
	 */
	private static File editRefs(File sample, String from, String to) throws Exception {
		Path offering = new File(sample, "tool-1.0/offering.properties").toPath(); //$NON-NLS-1$
		Files.writeString(offering, Files.readString(offering).replace(from, to));
		return new File(sample, "profile.properties"); //$NON-NLS-1$
	}

	private static IProfile p2Profile(File sample, P2Services services) {
		return services.getProfileRegistry().getProfile("sample"); //$NON-NLS-1$
	}

	@Test
	void switchedOffChangesNothing() throws Exception {
		File sample = OsgiFramework.sample();
		// cic.agent.p2.enabled is a JVM-wide system property, so the finally block sets it back to
		// true for the tests that follow.
		System.setProperty("cic.agent.p2.enabled", "false"); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			IStatus status = OsgiFramework.run(new File(sample, "profile.properties"), "install", "tool-1.0").status; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			assertEquals(IStatus.ERROR, status.getSeverity());
		} finally {
			System.setProperty("cic.agent.p2.enabled", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// With p2 off, the install fails before it creates the p2 data area or writes the cache
		// artifacts.xml.
		assertFalse(new File(sample, "install/p2").exists()); //$NON-NLS-1$
		assertFalse(new File(sample, "cache/artifacts.xml").exists()); //$NON-NLS-1$
	}

	@Test
	void referenceToAMissingUnitIsLeftOut() throws Exception {
		File sample = OsgiFramework.sample();
		// Appends a reference to com.example.missing after the tool's; the install must not fail,
		// and the tool still reaches the p2 profile.
		File profile = editRefs(sample, "com.example.tool 1.0.0 no", "com.example.tool 1.0.0 no;com.example.missing 1.0.0 yes"); //$NON-NLS-1$ //$NON-NLS-2$
		assertFalse(OsgiFramework.run(profile, "install", "tool-1.0").status.matches(IStatus.ERROR)); //$NON-NLS-1$ //$NON-NLS-2$
		P2Services services = new P2Services(new File(sample, "install/p2")); //$NON-NLS-1$
		try {
			assertFalse(p2Profile(sample, services).query(QueryUtil.createIUQuery("com.example.tool"), null).isEmpty()); //$NON-NLS-1$
		} finally {
			services.dispose();
		}
	}

	@Test
	void failedPlanTakesTheCacheOutAgain() throws Exception {
		File sample = OsgiFramework.sample();
		// Dropping the feature jar reference makes the install fail; afterwards the cache must no
		// longer be recorded as a cache extension of the profile.
		File profile = editRefs(sample, "com.example.tool.feature.jar 1.0.0 no;", ""); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(IStatus.ERROR, OsgiFramework.run(profile, "install", "tool-1.0").status.getSeverity()); //$NON-NLS-1$ //$NON-NLS-2$
		P2Services services = new P2Services(new File(sample, "install/p2")); //$NON-NLS-1$
		try {
			String extensions = p2Profile(sample, services).getProperty(P2Constants.CACHE_EXTENSIONS);
			assertTrue(extensions == null || extensions.isEmpty(), extensions);
		} finally {
			services.dispose();
		}
	}

	@Test
	void profileVersionGetsHundredthsWhenItEqualsTheSavedOne() throws Exception {
		// createProfileVersion is private, so the test calls it by reflection.
		Method create = P2EngineOperation.class.getDeclaredMethod("createProfileVersion"); //$NON-NLS-1$
		create.setAccessible(true);
		InstallContext context = P2ConfigurationTest.context(OsgiFramework.root, false);
		// Context on the temp root that is not an existing Eclipse, with no pairs and no jobs;
		// only createProfileVersion is exercised.
		P2EngineOperation operation = new P2EngineOperation(null, new InstallableUnitPair[0], context, new AgentJob[0], false);
		Version version;
		// The loop repeats until a second version starts with the saved first one, meaning both
		// were made from the same base. When the saved version is V, the new one must then be V
		// plus two characters and compare greater than V.
		do {
			Version first = (Version) create.invoke(operation);
			context.setLocalProperty(P2Constants.P2_PROFILE_VERSION, first.toString());
			version = (Version) create.invoke(operation);
		} while (!version.toString().startsWith(context.getLocalProperty(P2Constants.P2_PROFILE_VERSION)));
		assertEquals(context.getLocalProperty(P2Constants.P2_PROFILE_VERSION).length() + 2, version.toString().length());
		assertTrue(version.compareTo(Version.parseVersion(context.getLocalProperty(P2Constants.P2_PROFILE_VERSION))) > 0);
	}
}
