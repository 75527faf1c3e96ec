/*
 * Matches installable-unit fragments whose host requirement names a known bundle at an accepted
 * version and whose filter, if any, matches the selection context unit. The public constructor
 * turns the bundle units into an id-to-versions map once, so each isMatch call costs one hash
 * lookup plus a short version scan per host requirement. isMatch walks the fragment's host
 * requirements and returns true at the first one that passes every check.
 */
package com.ibm.cic.agent.internal.core.p2;

import com.ibm.cic.common.logging.Logger;
import com.ibm.cic.p2.model.internal.P2MatchQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.equinox.internal.p2.metadata.IRequiredCapability;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IInstallableUnitFragment;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.metadata.expression.IMatchExpression;

public class FragmentQuery extends P2MatchQuery {
	
	private static final Logger log = Logger.getLogger(FragmentQuery.class);

	private final IInstallableUnit selectionContext;
	/**
	 * Raw map from bundle id to an ArrayList of that id's distinct Version objects, built by
	 * createHostIdToVersionsMap and never changed afterwards.
	 */
	private final HashMap hostIdToVersions;
	
	public FragmentQuery(IInstallableUnit selectionContext, ArrayList bundleData) {
		this(selectionContext, createHostIdToVersionsMap(bundleData));
	}

	private FragmentQuery(IInstallableUnit selectionContext, HashMap hostIdToVersions) {
		this.selectionContext = selectionContext;
		this.hostIdToVersions = hostIdToVersions;
	}

	public boolean isMatch(Object candidate) {
		if (!(candidate instanceof IInstallableUnitFragment))
			return false;
		
		IInstallableUnitFragment fragment = (IInstallableUnitFragment) candidate;
		// One qualifying host requirement is enough; the remaining requirements are not examined.
		for (Iterator iter = fragment.getHost().iterator(); iter.hasNext();) {
			IRequirement hostReq = (IRequirement) iter.next();
			if (!(hostReq instanceof IRequiredCapability))
				continue;
			
			IRequiredCapability host = (IRequiredCapability) hostReq;
			String namespace = host.getNamespace();
			// Only requirements in the bundle namespace can match, so hosts of any other namespace
			// are skipped.
			if (!P2Constants.NAMESPACE_BUNDLE_ID.equals(namespace))
				continue;
			
			ArrayList versions = (ArrayList) hostIdToVersions.get(host.getName());
			if (versions == null)
				continue;
			
			VersionRange tolerance = host.getRange();
			// A requirement without a range is skipped rather than treated as accepting any
			// version.
			if (tolerance == null)
				continue;
			
			if (!fragmentToleratesHostVersions(versions, tolerance))
				continue;
			
			if (!isApplicable(fragment)) 
				continue;
			
			return true;
		}
		return false;
	}
	
	/**
	 * The early return for an empty list also keeps the trailing-newline trim below from calling
	 * setLength(-1) on an empty buffer. A null list throws on size().
	 */
	private static HashMap createHostIdToVersionsMap(ArrayList bundleData) {
		if (bundleData.size() == 0)
			return new HashMap();
		
		HashMap map = new HashMap(bundleData.size());
		StringBuffer sb = null;
		boolean debugLoggable = log.isDebugLoggable();
		if (debugLoggable) {
			sb = new StringBuffer(bundleData.size() * 64);
		}
		for (Iterator iter = bundleData.iterator(); iter.hasNext();) {
			IInstallableUnit bundle = (IInstallableUnit) iter.next();
			String id = bundle.getId();
			Version version = bundle.getVersion();
			ArrayList versions = (ArrayList) map.get(id);
			if (versions == null) {
				versions = new ArrayList(2);
				map.put(id, versions);
			}
			// Duplicate units collapse, so two entries for the same id at 1.0.0 yield a list of
			// just [1.0.0], while 1.0.0 and 2.0.0 under one id yield two entries.
			if (!versions.contains(version))
				versions.add(version);
			
			if (debugLoggable) {
				sb.append(id).append(' ').append(version).append('\n');
			}
		}
		if (debugLoggable) {
			// Safe only because the list is non-empty here, so at least one newline was appended.
			sb.setLength(sb.length() - 1); // remove last newline
			log.debug("{0} hosts:\n{1}", String.valueOf(bundleData.size()), sb.toString()); //$NON-NLS-1$
		}
		return map;
	}

	/**
	 * True as soon as any known version lies in the range: versions [1.0.0, 2.1.0] against
	 * [2.0.0,3.0.0) give false for 1.0.0 and then true for 2.1.0.
	 */
	private boolean fragmentToleratesHostVersions(ArrayList versions, VersionRange tolerance) {
		for (Iterator iter = versions.iterator(); iter.hasNext();) {
			Version version = (Version) iter.next();
			if (tolerance.isIncluded(version))
				return true;
		}
		return false;
	}

	/**
	 * A unit with no filter applies in every context; otherwise the filter is evaluated against
	 * the selection context given to the constructor.
	 */
	private boolean isApplicable(IInstallableUnit unit) {
		IMatchExpression filter = unit.getFilter();
		if (filter == null)
			return true;
		else return filter.isMatch(selectionContext);
	}

}
