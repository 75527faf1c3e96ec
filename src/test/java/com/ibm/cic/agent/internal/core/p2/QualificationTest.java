/*
 * Tests the qualification of a profile on an existing Eclipse. It checks which units the operation
 * filters out, how the JRE unit is chosen, the error for a patch whose feature is not in the
 * history, and how the unit history is stored. The helpers build a Profile and an operation for
 * one install job. They reach the private methods getJreSusToFilter and shouldFilterUnit by
 * reflection. operation() runs getJreSusToFilter before any filter check, so the JRE unit that the
 * offering, fix or profile data selects is already worked out.
 */
package com.ibm.cic.agent.internal.core.p2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.cic.agent.core.AgentJob;
import com.ibm.cic.agent.core.InstallContextTree;
import com.ibm.cic.agent.core.Profile;
import com.ibm.cic.agent.internal.core.InstallRegistry;
import com.ibm.cic.common.core.model.Fix;
import com.ibm.cic.common.core.model.IFix;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.model.IdentityTolerance;
import com.ibm.cic.common.core.model.InstallableUnit;
import com.ibm.cic.common.core.model.InstallableUnitPair;
import com.ibm.cic.common.core.model.Offering;
import com.ibm.cic.common.core.model.ShareableEntity;
import com.ibm.cic.common.core.model.ShareableUnit;
import com.ibm.cic.common.p2EclipseAdapterData.P2EclipseAdapterData;
import com.ibm.cic.common.p2EclipseAdapterData.P2ReferenceData;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.osgi.service.resolver.VersionRange;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules of the qualification on an existing Eclipse: which units the pairs drop, the JRE unit,
 * the patch check and the history.
 */
@ExtendWith(OsgiFramework.class)
class QualificationTest {

	/**
	 * With empty properties, os, ws and arch are null, and the profile data flag for keeping the
	 * packaged JRE is absent.
	 */
	private static final Properties NO_DATA = new Properties();

	/**
	 * The profile has the id p, is marked as an existing Eclipse, and has the given installed
	 * offerings and no fixes. dir may be null when a test never touches adapter storage.
	 */
	private static Profile profile(File dir, Properties data, IOffering... installed) {
		return new Profile("p", dir, true, data, new InstallRegistry.ProfileInstallRegistry(installed, new IFix[0])); //$NON-NLS-1$
	}

	private static P2EclipseQualificationOperation operation(Profile profile, com.ibm.cic.common.core.model.IOfferingOrFix oof) throws Exception {
		// Builds one install job (uninstall false) for oof in the context c, with a tree holding
		// an empty pair list.
		P2EclipseQualificationOperation operation = new P2EclipseQualificationOperation(new AgentJob[] { new AgentJob(profile, oof, false) }, profile, "c", new InstallContextTree(new InstallableUnitPair.List())); //$NON-NLS-1$
		// The method is private, so it is made accessible and invoked for its effect on the
		// operation. Its return value is ignored.
		Method jre = P2EclipseQualificationOperation.class.getDeclaredMethod("getJreSusToFilter"); //$NON-NLS-1$
		jre.setAccessible(true);
		jre.invoke(operation);
		return operation;
	}

	private static boolean filtered(P2EclipseQualificationOperation operation, IInstallableUnit unit) throws Exception {
		HashMap<String, Object> additions = new HashMap<String, Object>();
		// The map holds one key in id_version form. A reference to a at 1.0.0 is found in it, and
		// a reference to b is not.
		additions.put("a_1.0.0", "a"); //$NON-NLS-1$ //$NON-NLS-2$
		Method filter = P2EclipseQualificationOperation.class.getDeclaredMethod("shouldFilterUnit", HashMap.class, IInstallableUnit.class); //$NON-NLS-1$
		filter.setAccessible(true);
		return (Boolean) filter.invoke(operation, additions, unit);
	}

	/**
	 * Every reference gets version 1.0.0, so a reference to a matches the key a_1.0.0 in
	 * filtered().
	 */
	private static IInstallableUnit unit(String id, String adapter, ShareableEntity parent, String... refs) {
		P2EclipseAdapterData data = new P2EclipseAdapterData();
		for (String ref : refs) {
			data.getP2ReferencesList().add(new P2ReferenceData(ref, "1.0.0")); //$NON-NLS-1$
		}
		return new InstallableUnit(id, "1.0.0", adapter, data, parent); //$NON-NLS-1$
	}

	@Test
	void unitsThePlanDoesNotChangeAndLauncherUnitsAreDropped() throws Exception {
		Offering offering = new Offering("o", "1.0.0", null, null); //$NON-NLS-1$ //$NON-NLS-2$
		P2EclipseQualificationOperation operation = operation(profile(null, NO_DATA), offering);
		ShareableUnit su = new ShareableUnit("su", "1.0.0"); //$NON-NLS-1$ //$NON-NLS-2$
		// A null unit is never filtered.
		assertFalse(filtered(operation, null));
		// A p2Eclipse unit is kept when all its references are among the additions, as with a
		// here, or when it has no references. One reference outside the map, b, drops it.
		assertFalse(filtered(operation, unit("u", "p2Eclipse", su, "a"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(filtered(operation, unit("u", "p2Eclipse", su, "a", "b"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertFalse(filtered(operation, unit("u", "p2Eclipse", su))); //$NON-NLS-1$ //$NON-NLS-2$
		// Native launcher units under org.eclipse.executable. or org.eclipse.equinox.p2.bootstrap.
		// are dropped under any shareable unit.
		assertTrue(filtered(operation, unit("org.eclipse.executable.x", "native", su))); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(filtered(operation, unit("org.eclipse.equinox.p2.bootstrap.x", "native", su))); //$NON-NLS-1$ //$NON-NLS-2$
		// Native units under org.eclipse.configuration. are dropped only when their parent is
		// org.eclipse.rcp.feature.
		assertTrue(filtered(operation, unit("org.eclipse.configuration.x", "native", new ShareableUnit("org.eclipse.rcp.feature", "1.0.0")))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertFalse(filtered(operation, unit("org.eclipse.configuration.x", "native", su))); //$NON-NLS-1$ //$NON-NLS-2$
		// The offering sets no packaged JRE and the profile data has no keep flag. So units of the
		// default JRE shareable unit, com.ibm.java.jre, are dropped.
		assertTrue(filtered(operation, unit("u", "p2Eclipse", new ShareableUnit("com.ibm.java.jre", "1.0.0")))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// A native unit whose parent is a shareable entity, not a shareable unit, is kept.
		assertFalse(filtered(operation, unit("u", "native", new ShareableEntity("se", "1.0.0")))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertTrue(filtered(operation, unit("u", "p2Eclipse", new ShareableEntity("se", "1.0.0"), "b"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}

	@Test
	void jreUnitComesFromTheOfferingTheFixesBaseOrTheDefault() throws Exception {
		ShareableUnit defaultJre = new ShareableUnit("com.ibm.java.jre", "1.0.0"); //$NON-NLS-1$ //$NON-NLS-2$
		ShareableUnit ownJre = new ShareableUnit("own.jre", "1.0.0"); //$NON-NLS-1$ //$NON-NLS-2$
		Offering offering = new Offering("o", "1.0.0", null, null); //$NON-NLS-1$ //$NON-NLS-2$
		// The offering names its own JRE shareable unit. That unit is filtered instead of the
		// default, which is then kept.
		offering.getProperties().setProperty("packaged.jre.for.eclipse.ide", "own.jre"); //$NON-NLS-1$ //$NON-NLS-2$
		P2EclipseQualificationOperation own = operation(profile(null, NO_DATA), offering);
		assertTrue(filtered(own, unit("u", "p2Eclipse", ownJre))); //$NON-NLS-1$ //$NON-NLS-2$
		assertFalse(filtered(own, unit("u", "p2Eclipse", defaultJre))); //$NON-NLS-1$ //$NON-NLS-2$

		Fix fix = new Fix("f", "1.0.1", null); //$NON-NLS-1$ //$NON-NLS-2$
		// The fix applies to o in [1.0.0,2.0.0), and the profile holds o 1.0.0. So the fix takes
		// its JRE from that installed offering and filters own.jre.
		fix.getApplicableOfferings().add(new IdentityTolerance("o", new VersionRange("[1.0.0,2.0.0)"))); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(filtered(operation(profile(null, NO_DATA, offering), fix), unit("u", "p2Eclipse", ownJre))); //$NON-NLS-1$ //$NON-NLS-2$

		Properties keepJre = new Properties();
		// With this profile data set to TRUE, the offering's own JRE units are kept rather than
		// dropped.
		keepJre.setProperty("install.packaged.jre.for.eclipse.ide", "TRUE"); //$NON-NLS-1$ //$NON-NLS-2$
		assertFalse(filtered(operation(profile(null, keepJre), offering), unit("u", "p2Eclipse", ownJre))); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	void patchOfAFeatureTheHistoryLacksIsAnError() throws Exception {
		// The patch repository is written two folders above the profile file of the existing
		// Eclipse sample.
		File profileFile = ExistingEclipseTest.eclipse();
		File patch = new File(profileFile.getParentFile().getParentFile(), "patch"); //$NON-NLS-1$
		patch.mkdirs();
		// This metadata holds one patch unit, p.feature.group 1.0.1. It is scoped to and needs
		// exactly com.example.tool.feature.group 1.0.0, and it moves com.example.tool to exactly
		// 1.0.0.
		Files.writeString(new File(patch, "content.xml").toPath(), "<?xml version='1.0' encoding='UTF-8'?>\n<?metadataRepository version='1.2.0'?>\n" //$NON-NLS-1$ //$NON-NLS-2$
				+ "<repository name='patch' type='org.eclipse.equinox.internal.p2.metadata.repository.LocalMetadataRepository' version='1'><units size='1'>" //$NON-NLS-1$
				+ "<unit id='p.feature.group' version='1.0.1'><provides size='1'><provided namespace='org.eclipse.equinox.p2.iu' name='p.feature.group' version='1.0.1'/></provides>" //$NON-NLS-1$
				+ "<patchScope size='1'><scope><requires size='1'><required namespace='org.eclipse.equinox.p2.iu' name='com.example.tool.feature.group' range='[1.0.0,1.0.0]'/></requires></scope></patchScope>" //$NON-NLS-1$
				+ "<changes size='1'><change><from><required namespace='org.eclipse.equinox.p2.iu' name='com.example.tool' range='0.0.0'/></from>" //$NON-NLS-1$
				+ "<to><required namespace='org.eclipse.equinox.p2.iu' name='com.example.tool' range='[1.0.0,1.0.0]'/></to></change></changes>" //$NON-NLS-1$
				+ "<lifeCycle><required namespace='org.eclipse.equinox.p2.iu' name='com.example.tool.feature.group' range='[1.0.0,1.0.0]' greedy='false'/></lifeCycle>" //$NON-NLS-1$
				+ "<touchpoint id='null' version='0.0.0'/></unit></units></repository>\n"); //$NON-NLS-1$
		// The offering patch 1.0.1 has a shareable unit p, whose unit p refers to the patch unit
		// with force yes.
		Files.writeString(new File(patch, "offering.properties").toPath(), "id=patch\nversion=1.0.1\nassembly=p\nentities=p\nentity.p=1.0.1\nentity.p.su=true\n" //$NON-NLS-1$ //$NON-NLS-2$
				+ "units=p\nunit.p=1.0.1\nunit.p.parent=p\nunit.p.refs=p.feature.group 1.0.1 yes\n"); //$NON-NLS-1$
		// The feature the patch needs is not recorded in the qualification history of this
		// Eclipse. The run reports this in its status rather than throwing.
		IStatus status = OsgiFramework.run(profileFile, "qualify", "patch").status; //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(Messages.P2EngineOperation_patchesRequired, status.getMessage());
		// The missing patch is named by unit in id_version form, p_1.0.1.
		assertEquals(Messages.bind(Messages.P2EngineOperation_missingPatch, "p_1.0.1"), status.getChildren()[0].getMessage()); //$NON-NLS-1$
	}

	@Test
	void historyRecordsIdsAndWritesOnlyChanges(@TempDir File dir) throws Exception {
		// The history file lies in the p2Eclipse adapter storage of the profile, under dir. load
		// runs before any add.
		P2EclipseQualificationHistory history = new P2EclipseQualificationHistory(profile(dir, NO_DATA));
		history.load();
		history.add(UtilsTest.unit("a", "1.0.0", true)); //$NON-NLS-1$ //$NON-NLS-2$
		history.add(UtilsTest.unit("b", "1.0.0", true)); //$NON-NLS-1$ //$NON-NLS-2$
		// Removing b at 9.0.0 still removes b, because the history keys units by id alone.
		history.remove(UtilsTest.unit("b", "9.0.0", true)); //$NON-NLS-1$ //$NON-NLS-2$
		history.store();
		File file = new File(dir, "p2Eclipse/existingEclipse/unitHistory.properties"); //$NON-NLS-1$
		// Only ids are written as keys: a stays, and b is gone.
		assertEquals(Set.of("a"), com.ibm.cic.common.core.utils.FileUtil.readProperties(file).keySet()); //$NON-NLS-1$

		P2EclipseQualificationHistory loaded = new P2EclipseQualificationHistory(profile(dir, NO_DATA));
		loaded.load();
		// A at 2.0.0 counts as installed, since the stored version plays no part in the lookup.
		assertTrue(loaded.isInstalled(UtilsTest.unit("a", "2.0.0", true))); //$NON-NLS-1$ //$NON-NLS-2$
		assertFalse(loaded.isInstalled("b")); //$NON-NLS-1$
		// After the file is deleted, adding a unit the history already holds changes nothing. The
		// store then writes no file, which shows it writes only on change.
		file.delete();
		loaded.add(UtilsTest.unit("a", "1.0.0", true)); //$NON-NLS-1$ //$NON-NLS-2$
		loaded.store();
		assertFalse(file.exists());
	}
}
