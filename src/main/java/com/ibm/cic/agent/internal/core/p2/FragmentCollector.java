/*
 * Collects, from a p2 query, the installable-unit fragments whose osgi.bundle host requirement has
 * a version range that includes a version of some supplied bundle. The public constructor first
 * turns the bundle list into a map from bundle id to its distinct versions. accept then checks
 * each fragment's hosts against that map. Objects that are not fragments, and fragments with no
 * matching host, are passed over by returning true without adding them.
 */
package com.ibm.cic.agent.internal.core.p2;

import com.ibm.cic.common.eclipseAdapterData.EclipseBundleData;
import com.ibm.cic.common.logging.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.equinox.internal.provisional.p2.core.Version;
import org.eclipse.equinox.internal.provisional.p2.core.VersionRange;
import org.eclipse.equinox.internal.provisional.p2.metadata.IInstallableUnitFragment;
import org.eclipse.equinox.internal.provisional.p2.metadata.IRequiredCapability;
import org.eclipse.equinox.internal.provisional.p2.query.Collector;

/**
 * A collector of fragments that host to installed hosts
 * 
 */
public class FragmentCollector extends Collector {
	
	private static final Logger log = Logger.getLogger(FragmentCollector.class);
	
	/**
	 * Filled once at construction; each list holds distinct Version objects for one bundle id.
	 */
	private HashMap hostIdToVersions; // maps a host id to an ArrayList of host versions

	/*
	 * @param bundleData list of bundles to consider part of host
	 */
	public FragmentCollector(ArrayList bundleData) {
		this(createHashMap(bundleData));
	}
	
	private FragmentCollector(HashMap hostIdToVersions) {
		super();
		this.hostIdToVersions = hostIdToVersions;
	}
	
	public boolean accept(Object object) {
		// Anything that is not a fragment is skipped, and returning true lets the query go on.
		if (object instanceof IInstallableUnitFragment == false) {
			return true;
		}
		
		IInstallableUnitFragment fragment = (IInstallableUnitFragment)object;
		
		IRequiredCapability[] hosts = fragment.getHost();
		for (int i=0; i<hosts.length; i++) {
			IRequiredCapability host = hosts[i];
			
			String namespace = host.getNamespace();
			// Only bundle-namespace host requirements are matched, because the map is keyed by
			// bundle id.
			if ("osgi.bundle".equals(namespace)==false) {
				continue;
			}
			
			ArrayList versions = (ArrayList)hostIdToVersions.get(host.getName());
			if (versions == null) {
				continue;
			}
			
			VersionRange tolerance = host.getRange();
			if (tolerance == null) {
				// A missing range is skipped rather than treated as matching any version.
				continue;
			}
			
			if (fragmentToleratesHostVersions(versions, tolerance)) {
				// The first matching host adds the fragment once and ends the loop.
				return super.accept(object);
			}
		}
		
		return true;
	}

	private static HashMap createHashMap(ArrayList bundleData) {
		// Empty input gives an empty map, so accept collects no fragment.
		if (bundleData.size() == 0) {
			return new HashMap();
		}
		
		HashMap map = new HashMap(bundleData.size());

		StringBuffer hostlist = null;
		boolean appendToLog = log.isDebugLoggable();
		if (appendToLog) {
			hostlist = new StringBuffer(bundleData.size() * 64);
		}
		
		Iterator iterator = bundleData.iterator();
		while (iterator.hasNext()) {
			EclipseBundleData data = (EclipseBundleData)iterator.next();
			
			String id = data.getId();
			Version version = Version.fromOSGiVersion(data.getVersion());
			
			ArrayList versions = (ArrayList)map.get(id);
			if (versions == null) {
				versions = new ArrayList(2);
				map.put(id, versions);
			}
			// Duplicate id/version pairs are kept once: two entries for bundle a at 1.0 give the
			// list [1.0].
			if (versions.contains(version) == false) {
				versions.add(version);
			}
			
			if (appendToLog) {
				hostlist.append(id).append(' ').append(version).append('\n');
			}
			
		}
		
		if (appendToLog) {
			// The list is non-empty here, so at least one trailing newline exists to drop.
			hostlist.setLength(hostlist.length()-1);
			log.debug("{0} hosts:\n{1}", String.valueOf(bundleData.size()), hostlist.toString()); //$NON-NLS-1$
		}
		
		return map;
	}
	
	private boolean fragmentToleratesHostVersions(ArrayList versions, VersionRange tolerance) {
		Iterator iterator = versions.iterator();
		while (iterator.hasNext()) {
			Version version = (Version)iterator.next();
			// One installed version in range is enough: versions 1.0 and 2.0 against [2.0,3.0)
			// match on 2.0.
			if (tolerance.isIncluded(version)) {
				return true;
			}
		}
		return false;
	}
}
