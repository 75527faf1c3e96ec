/*
 * Tests Utils.determineInstallRequirement, which turns a force setting, a unit, the version V and
 * a tight flag into a requirement. It may also return no requirement. unit() builds minimal
 * metadata units and is shared with the other tests in this package. range() reduces each result
 * to its version range, or null.
 */
package com.ibm.cic.agent.internal.core.p2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ibm.cic.common.p2EclipseAdapterData.IP2ReferenceData.ForceInstall;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.junit.jupiter.api.Test;

class UtilsTest {

	/**
	 * Holds the version 3.4.2 with the qualifier v1, the same version the test units carry.
	 */
	private static final org.osgi.framework.Version V = new org.osgi.framework.Version(3, 4, 2, "v1"); //$NON-NLS-1$

	/**
	 * With bundle set, the unit also provides an osgi.bundle capability under its own id and
	 * version. Without it, the unit has only its id and version.
	 */
	static IInstallableUnit unit(String id, String version, boolean bundle) {
		MetadataFactory.InstallableUnitDescription description = new MetadataFactory.InstallableUnitDescription();
		description.setId(id);
		description.setVersion(Version.parseVersion(version));
		if (bundle) {
			description.addProvidedCapabilities(java.util.Collections.singleton(MetadataFactory.createProvidedCapability("osgi.bundle", id, description.getVersion()))); //$NON-NLS-1$
		}
		return MetadataFactory.createInstallableUnit(description);
	}

	/**
	 * Null means no requirement was made for the unit.
	 */
	private static VersionRange range(ForceInstall force, IInstallableUnit unit, boolean tight) {
		org.eclipse.equinox.internal.p2.metadata.IRequiredCapability requirement = Utils.determineInstallRequirement(force, unit, V, tight);
		return requirement == null ? null : requirement.getRange();
	}

	@Test
	void forcedFeaturesAreExactOrCompatible() {
		IInstallableUnit feature = unit("f.feature.group", "3.4.2.v1", false); //$NON-NLS-1$ //$NON-NLS-2$
		// A forced feature gets exactly its version when tight, and up to the next major when
		// loose: 3.4.2.v1 gives [3.4.2.v1,4.0.0). DEFAULT with tight gives the exact range too.
		assertEquals(new VersionRange("[3.4.2.v1,3.4.2.v1]"), range(ForceInstall.YES, feature, true)); //$NON-NLS-1$
		assertEquals(new VersionRange("[3.4.2.v1,4.0.0)"), range(ForceInstall.YES, feature, false)); //$NON-NLS-1$
		assertEquals(new VersionRange("[3.4.2.v1,3.4.2.v1]"), range(ForceInstall.DEFAULT, feature, true)); //$NON-NLS-1$
	}

	@Test
	void forcedOtherUnitsAreEquivalentOrAny() {
		IInstallableUnit bundle = unit("b", "3.4.2.v1", true); //$NON-NLS-1$ //$NON-NLS-2$
		// A forced bundle, when tight, gets the range with the qualifier dropped and the minor
		// raised by one: 3.4.2.v1 gives [3.4.2,3.5.0). When loose it gets emptyRange, which in p2
		// accepts any version.
		assertEquals(new VersionRange("[3.4.2,3.5.0)"), range(ForceInstall.YES, bundle, true)); //$NON-NLS-1$
		assertEquals(VersionRange.emptyRange, range(ForceInstall.YES, bundle, false));
		// The unit jar is neither bundle nor feature. With DEFAULT and tight, it gets the same
		// qualifier-free range as a forced bundle.
		assertEquals(new VersionRange("[3.4.2,3.5.0)"), range(ForceInstall.DEFAULT, unit("jar", "3.4.2.v1", false), true)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	void versionChangeCandidatesGetNoRequirement() {
		// NO on a feature, and DEFAULT on a bundle, give no requirement, leaving the unit free to
		// change version.
		assertNull(range(ForceInstall.NO, unit("f.feature.group", "3.4.2.v1", false), true)); //$NON-NLS-1$ //$NON-NLS-2$
		assertNull(range(ForceInstall.DEFAULT, unit("b", "3.4.2.v1", true), true)); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
