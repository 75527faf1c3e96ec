/*
 * Runs the plan command through OsgiFramework on sample profiles, and checks what it leaves
 * behind. Before each run, sample appends text to one offering's properties file. The checks cover
 * the printed versions, the error status of a failing child context, and the state left
 * afterwards: profiles in the generated p2 registry under the application data folder, and the
 * TEMP folder. The registry is read through a fresh P2Services, which each test disposes in a
 * finally block.
 */
package com.ibm.cic.agent.internal.core.p2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.cic.common.core.preferences.CicCommonSettings;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The planner's versions for a selection, through the generators the factory of P2Engine makes.
 */
@ExtendWith(OsgiFramework.class)
class PlanJobTest {

	/**
	 * This is the temporary repository folder of a plan. The tests expect it deleted after a run
	 * unless cic.log.keepRepo is set.
	 */
	private static final File TEMP = new File(CicCommonSettings.getApplicationDataLocation(), "p2temp/sample"); //$NON-NLS-1$

	/**
	 * The appended text runs on from the file's last character, so its first key starts a new line
	 * only if the file ends with a line break. The method returns the sample's profile.properties,
	 * whichever offering was edited.
	 */
	private static File sample(String offering, String append) throws Exception {
		File sample = OsgiFramework.sample();
		Path path = new File(sample, offering + "/offering.properties").toPath(); //$NON-NLS-1$
		Files.writeString(path, Files.readString(path) + append);
		return new File(sample, "profile.properties"); //$NON-NLS-1$
	}

	/**
	 * Opens the registry folder where generated profiles live. The caller must dispose the
	 * returned services.
	 */
	private static P2Services generated() throws Exception {
		return new P2Services(new File(CicCommonSettings.getApplicationDataLocation(), "p2")); //$NON-NLS-1$
	}

	@Test
	void planNamesTheVersionThatMeetsTheTolerances() throws Exception {
		// Adds unit frag.unit under com.example.tool.su and a fragment frag 1.0.0 that targets
		// [1.0.0,2.0.0) of that shareable unit. The plan must then name frag beside the offering's
		// entities.
		File profile = sample("tool-1.0", "units=com.example.tool.bundles;frag.unit\nunit.frag.unit=1.0.0\nunit.frag.unit.parent=com.example.tool.su\nunit.frag.unit.adapter=native\n" //$NON-NLS-1$
				+ "fragments=frag\nfragment.frag=1.0.0\nfragment.frag.target=[1.0.0,2.0.0)\nfragment.frag.sus=com.example.tool.su\nfragment.frag.units=frag.unit\n"); //$NON-NLS-1$
		OsgiFramework.Result result = OsgiFramework.run(profile, "plan", "tool-1.0", "tool-fix"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Trimming the output and dropping carriage returns lets the expected text, joined with
		// plain line feeds, match on any platform. The expected order is se, then su, then frag.
		assertEquals("com.example.tool.se=1.0.0\ncom.example.tool.su=1.0.0\nfrag=1.0.0", result.out.trim().replace("\r", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertFalse(TEMP.exists());
	}

	@Test
	void childFailureNamesItsContextAndLeavesNoGeneratedProfile() throws Exception {
		// context=child puts the addon in a child installation context. Its entity includes
		// com.example.addon.su only in [2.0.0,3.0.0), and the run is expected to fail there.
		File profile = sample("addon-1.0", "context=child\nentity.com.example.addon.se.includes=com.example.addon.su [2.0.0,3.0.0)\n"); //$NON-NLS-1$
		CoreException e = assertThrows(CoreException.class, () -> OsgiFramework.run(profile, "plan", "tool-1.0", "addon-1.0")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The first child status names the context the failure came from.
		assertEquals(Messages.bind(Messages.P2Generator_In_Installation_Context, "child"), e.getStatus().getChildren()[0].getMessage()); //$NON-NLS-1$
		assertEquals(IStatus.ERROR, e.getStatus().getSeverity());
		P2Services services = generated();
		try {
			// No profiles are left in the registry, so the failed plan removed the profiles it
			// generated.
			assertEquals(0, services.getProfileRegistry().getProfiles().length);
		} finally {
			services.dispose();
		}
		assertFalse(TEMP.exists());
	}

	@Test
	void omittedP2IuDependenciesLeaveTheReferencedUnitsOut() throws Exception {
		// Unit com.example.tool.bundles refers to com.example.tool.feature.group 1.0.0 with force
		// yes. Without the omit flag, this reference makes the plan throw.
		String refs = "unit.com.example.tool.bundles.refs=com.example.tool.feature.group 1.0.0 yes\n"; //$NON-NLS-1$
		assertThrows(CoreException.class, () -> OsgiFramework.run(sample("tool-1.0", refs), "plan", "tool-1.0")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// With omitP2IuDependencies on the shareable unit, the reference is left out and the plan
		// succeeds.
		File profile = sample("tool-1.0", refs + "entity.com.example.tool.su.omitP2IuDependencies=true\n"); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(OsgiFramework.run(profile, "plan", "tool-1.0").out.contains("com.example.tool.su=1.0.0")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	void rootRemovesLeftOverProfilesAndKeepRepoKeepsTheTempFolder() throws Exception {
		P2Services services = generated();
		try {
			// Registers a profile carrying the generated marker property. The root run is expected
			// to remove it.
			services.getProfileRegistry().addProfile("left.over", Collections.singletonMap("com.ibm.cic.im.generated", "true")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		} finally {
			services.dispose();
		}
		// The property is cleared in finally, so later tests never see it, even if the run throws.
		System.setProperty("cic.log.keepRepo", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			// An empty append leaves the offering's properties unchanged.
			OsgiFramework.run(sample("tool-1.0", ""), "plan", "tool-1.0"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		} finally {
			System.clearProperty("cic.log.keepRepo"); //$NON-NLS-1$
		}
		// With keepRepo set, the generated repository for the offering stays under TEMP.
		assertTrue(new File(TEMP, "com.example.tool.offering/content.xml").isFile()); //$NON-NLS-1$
		services = generated();
		try {
			assertEquals(0, services.getProfileRegistry().getProfiles().length);
		} finally {
			services.dispose();
		}
	}
}
