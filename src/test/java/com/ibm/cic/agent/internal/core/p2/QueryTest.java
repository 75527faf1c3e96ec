/*
 * Tests two p2 queries. P2FilterQuery is given the ids and versions of listed units, and
 * FragmentQuery is given a context unit with platform properties and a list of host units. Each
 * isMatch case below fixes which units the query selects.
 */
package com.ibm.cic.agent.internal.core.p2;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.cic.common.core.utils.MapSet;

import java.util.ArrayList;
import java.util.Collections;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.junit.jupiter.api.Test;

/**
 * The queries that select what the exported repositories lose and which CU fragments are required.
 */
class QueryTest {

	/**
	 * Builds a CU fragment cu 1.0.0 whose host requirement is osgi.bundle host in range, neither
	 * optional nor multiple. filter is an LDAP filter string, or null for none.
	 */
	private static IInstallableUnit fragment(String range, String filter) {
		MetadataFactory.InstallableUnitFragmentDescription description = new MetadataFactory.InstallableUnitFragmentDescription();
		description.setId("cu"); //$NON-NLS-1$
		description.setVersion(Version.createOSGi(1, 0, 0));
		description.setHost(MetadataFactory.createRequirement("osgi.bundle", "host", new VersionRange(range), null, false, false)); //$NON-NLS-1$ //$NON-NLS-2$
		if (filter != null) {
			description.setFilter(filter);
		}
		return MetadataFactory.createInstallableUnitFragment(description);
	}

	@Test
	void filterKeepsListedToolingAndJreUnitsAndFragments() {
		MapSet<String, Version> listed = MapSet.newHash();
		listed.add("a", Version.createOSGi(1, 0, 0)); //$NON-NLS-1$
		P2FilterQuery query = new P2FilterQuery(listed);
		// A listed unit is passed over only at its listed version. Here a at 1.0.0 is passed over,
		// while a at 2.0.0 and the unlisted b match.
		assertFalse(query.isMatch(UtilsTest.unit("a", "1.0.0", true))); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(query.isMatch(UtilsTest.unit("a", "2.0.0", true))); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(query.isMatch(UtilsTest.unit("b", "1.0.0", true))); //$NON-NLS-1$ //$NON-NLS-2$
		// The tooling source and JRE entity ids never match, whatever their version.
		assertFalse(query.isMatch(UtilsTest.unit(P2Constants.TOOLING_SOURCE_DEFAULT, "9.0.0", false))); //$NON-NLS-1$
		assertFalse(query.isMatch(UtilsTest.unit(P2Constants.A_JRE_SE, "9.0.0", false))); //$NON-NLS-1$
		// A CU fragment is not matched by the filter query.
		assertFalse(query.isMatch(fragment("[1.0.0,2.0.0)", null))); //$NON-NLS-1$
	}

	@Test
	void fragmentMatchesKnownHostInRangeOnTheProfilesPlatform() {
		// The context unit carries osgi.os=linux. By the cases below, a fragment's filter is
		// tested against it.
		MetadataFactory.InstallableUnitDescription linux = new MetadataFactory.InstallableUnitDescription();
		linux.setId("context"); //$NON-NLS-1$
		linux.setProperty("osgi.os", "linux"); //$NON-NLS-1$ //$NON-NLS-2$
		ArrayList<IInstallableUnit> hosts = new ArrayList<IInstallableUnit>();
		hosts.add(UtilsTest.unit("host", "1.0.0", true)); //$NON-NLS-1$ //$NON-NLS-2$
		// The same host is listed twice, and this duplicate does not stop a match.
		hosts.add(UtilsTest.unit("host", "1.0.0", true)); //$NON-NLS-1$ //$NON-NLS-2$
		FragmentQuery query = new FragmentQuery(MetadataFactory.createInstallableUnit(linux), hosts);
		assertTrue(query.isMatch(fragment("[1.0.0,2.0.0)", "(osgi.os=linux)"))); //$NON-NLS-1$ //$NON-NLS-2$
		// A fragment with no filter matches on any platform once its host is found in range.
		assertTrue(query.isMatch(fragment("[1.0.0,2.0.0)", null))); //$NON-NLS-1$
		assertFalse(query.isMatch(fragment("[1.0.0,2.0.0)", "(osgi.os=win32)"))); //$NON-NLS-1$ //$NON-NLS-2$
		// A host version of 1.0.0 falls outside [2.0.0,3.0.0), so there is no match.
		assertFalse(query.isMatch(fragment("[2.0.0,3.0.0)", null))); //$NON-NLS-1$
		// A unit that is not a fragment is never matched, even when it is a host.
		assertFalse(query.isMatch(UtilsTest.unit("host", "1.0.0", true))); //$NON-NLS-1$ //$NON-NLS-2$
		// With an empty host list, no fragment can find its host.
		assertFalse(new FragmentQuery(MetadataFactory.createInstallableUnit(linux), new ArrayList<IInstallableUnit>(Collections.<IInstallableUnit> emptyList())).isMatch(fragment("[1.0.0,2.0.0)", null))); //$NON-NLS-1$
	}
}
