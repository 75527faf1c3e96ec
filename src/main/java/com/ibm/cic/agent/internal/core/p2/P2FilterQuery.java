/*
 * Marks for removal every plain installable unit that neither has one of five fixed ids nor is
 * listed by id and version in the given MapSet. A true result means the unit is filtered out.
 * Fragments and objects that are not units never match, so they are kept.
 */
package com.ibm.cic.agent.internal.core.p2;

import com.ibm.cic.common.core.utils.MapSet;
import com.ibm.cic.common.logging.Logger;
import com.ibm.cic.p2.model.internal.P2MatchQuery;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IInstallableUnitFragment;
import org.eclipse.equinox.p2.metadata.Version;

public class P2FilterQuery extends P2MatchQuery {
	
	private static final Logger log = Logger.getLogger(P2FilterQuery.class);

	private final MapSet<String, Version> p2Units;

	public P2FilterQuery(MapSet<String, Version> p2Units) {
		this.p2Units = p2Units;
	}
	
	public boolean isMatch(Object candidate) {
		if (!(candidate instanceof IInstallableUnit) 
				|| candidate instanceof IInstallableUnitFragment)
			return false;
		
		IInstallableUnit iu = (IInstallableUnit) candidate;
		String id = iu.getId();
		Version version = iu.getVersion();
		// For the five fixed ids the version is ignored, while every other unit must match both id
		// and version in p2Units to be kept.
		if (P2Constants.TOOLING_OSGI_BUNDLE_DEFAULT.equals(id)
				|| P2Constants.TOOLING_UPDATE_FEATURE_DEFAULT.equals(id) 
				|| P2Constants.TOOLING_SOURCE_DEFAULT.equals(id) 
				|| P2Constants.A_JRE.equals(id) 
				|| P2Constants.A_JRE_SE.equals(id) 
				|| p2Units.contains(id, version))
			return false;
		
		log.debug("Filter out IU {0} {1}", id, version);
		return true;
	}

}
