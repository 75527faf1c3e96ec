/*
 * Narrows the install context tree's unit pairs down to what a p2 plan would really add or remove.
 * qualify asks P2Engine for the plan's additions and removals. It then drops the from side of a
 * pair when that unit fails the removal check, and the to side when it fails the addition check.
 * The narrowed list is written back to the tree. The JRE shareable-unit ids to skip are gathered
 * from the jobs' offerings or fixes before the pairs are checked.
 */
package com.ibm.cic.agent.internal.core.p2;

import com.ibm.cic.agent.core.AgentJob;
import com.ibm.cic.agent.core.InstallContext;
import com.ibm.cic.agent.core.InstallContextTree;
import com.ibm.cic.agent.core.Profile;
import com.ibm.cic.common.core.model.IFix;
import com.ibm.cic.common.core.model.IFixApplicableOffering;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.IInstallableUnitContainer;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.core.model.IShareableUnit;
import com.ibm.cic.common.core.model.InstallableUnitPair;
import com.ibm.cic.common.core.utils.StatusUtil;
import com.ibm.cic.common.logging.Logger;
import com.ibm.cic.common.p2EclipseAdapterData.IP2ReferenceData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class P2EclipseQualificationOperation {

	private static final Logger log = Logger.getLogger(P2EclipseQualificationOperation.class);
	
	private final AgentJob[] jobs;
	private final Profile profile;
	private final String contextId;
	private final InstallContextTree contextTree;
	private final InstallableUnitPair.List pairList;
	/**
	 * This set is rebuilt on every qualify call by getJreSusToFilter.
	 */
	private HashSet jreSuIdsToFilter;

	public P2EclipseQualificationOperation(AgentJob[] jobs, Profile profile, String contextId, InstallContextTree contextTree) {
		this.jobs = jobs;
		this.profile = profile;
		this.contextId = contextId;
		this.contextTree = contextTree;
		pairList = contextTree.getPairs();
	}
	
	public IStatus qualify(IProgressMonitor monitor) {
		/*
		 * get the install context
		 */
		InstallContext context = profile.findInstallContext(contextId); 
		InstallableUnitPair[] pairs = pairList.getPairs();
		HashMap additions = new HashMap(pairs.length);
		HashMap removals = new HashMap(pairs.length);
		// The engine fills both maps. shouldFilterUnit only tests their keys, in the id_version
		// form built by getVersionedUnitId.
		IStatus status = P2Engine.getInstance().getPlanAdditionsAndRemovals(pairs, context, jobs, additions, removals, monitor);
		if (StatusUtil.isErrorOrCancel(status))
			return status;

		/*
		 * filter out the units that should not be added or removed
		 */
		if (log.isDebugLoggable()) {
			log.debug("pairs before qualification:\n"+pairList); //$NON-NLS-1$
		}
		// This must run before the loop, because shouldFilterUnit reads jreSuIdsToFilter.
		getJreSusToFilter();
		// The array was taken from pairList before the loop, so removing units from pairList does
		// not upset this iteration.
		for (InstallableUnitPair pair : pairs){
			IInstallableUnit from = pair.getFrom();
			if (shouldFilterUnit(removals, from)) {
				pairList.removeFrom(from);
			}
			IInstallableUnit to = pair.getTo();
			if (shouldFilterUnit(additions, to)) {
				pairList.removeTo(to);
			}
		}
		
		if (log.isDebugLoggable()) {
			log.debug("pairs after qualification:\n"+pairList); //$NON-NLS-1$
		}
		contextTree.setPairs(pairList);
		
		return Status.OK_STATUS;
	}

	private boolean shouldFilterUnit(HashMap map, IInstallableUnit unit) {
		/*
		 * Don't do anything if the unit is null
		 */
		if (unit == null)
			return false;
		
		IInstallableUnitContainer parent = unit.getParent();
		if (parent instanceof IShareableUnit) {
			/*
			 * Filter out the JRE shareable units and, except for
			 * p2Eclipse units, launcher, bootstrap and configuration units
			 */
			String suId = parent.getIdentity().getId();
			// The JRE check applies to every adapter and is done before any other test.
			if (jreSuIdsToFilter.contains(suId))
				return true;
		
			String adapterId = unit.getAdapterId();
			
			String unitId = unit.getIdentity().getId();
			
			/*
			 * p2Eclipse units are checked against their p2 references below
			 */
			if (adapterId.equals("p2Eclipse")) { //$NON-NLS-1$
				
			}
			/*
			 * filter out executable units
			 */
			else if (unitId.startsWith("org.eclipse.executable")) { //$NON-NLS-1$
				return true;
			}
			/*
			 * Filter out bootstrap unit
			 */
			else if (unitId.startsWith("org.eclipse.equinox.p2.bootstrap")) { //$NON-NLS-1$
				return true;
			}
			/*
			 * filter out configuration fragments of the RCP feature
			 */
			else if (suId.equals("org.eclipse.rcp.feature") && unitId.startsWith("org.eclipse.configuration")) { //$NON-NLS-1$	//$NON-NLS-2$
				return true;
			}
			else {
				return false;
			}
		}
		// Units whose parent is not shareable are judged only by their p2 references.
		List<IP2ReferenceData> refs = Utils.getP2ReferencesList(unit);
		// Units without p2 references, and units of other adapters (null), are kept.
		if (refs == null || refs.isEmpty())
			return false;
		/*
		 * filter the unit if any of its references is not in the map
		 */
		for (IP2ReferenceData ref : refs) {
			String versionedUnitId = getVersionedUnitId(ref);
			// A single reference that the plan lacks is enough to filter the whole unit.
			if (!map.containsKey(versionedUnitId))
				return true;
		}
		return false;
	}

	private String getVersionedUnitId(IP2ReferenceData ref) {
		String id = ref.getId();
		// For example, id org.foo with version 1.0.0 gives org.foo_1.0.0; a null id turns into the
		// text null.
		return new StringBuilder(String.valueOf(id)).append('_').append(ref.getVersionStr()).toString();
	}

	private void getJreSusToFilter() {
		jreSuIdsToFilter = new HashSet();
		// Boolean.valueOf is true only for the text true, in any letter case; a missing value
		// counts as false.
		String installPackagedJre = profile.getData("install.packaged.jre.for.eclipse.ide"); //$NON-NLS-1$
		// When packaged JREs are meant to be installed, the set stays empty and no JRE unit is
		// filtered.
		if (Boolean.valueOf(installPackagedJre))
			return;
		for (AgentJob job : jobs) {
			IOfferingOrFix offeringOrFix = job.getOfferingOrFix();
			getJreSuToFilter(offeringOrFix);
		}
	}

	private void getJreSuToFilter(IOfferingOrFix offeringOrFix) {
		String jreSuId = offeringOrFix.getProperties().getProperty("packaged.jre.for.eclipse.ide"); //$NON-NLS-1$
		if (jreSuId == null) {
			// A fix without the property falls back to those offerings it applies to that are in
			// the profile with a version inside its tolerance. The first one that has the property
			// wins.
			if (offeringOrFix instanceof IFix){
				IFix fix = (IFix) offeringOrFix;
				for (Iterator it = fix.getApplicableOfferings().iterator(); it.hasNext();) {
					IFixApplicableOffering applicableOffering = (IFixApplicableOffering) it.next();
					IOffering baseOffering = profile.findOffering(applicableOffering.getIdentity().getId());
					if (baseOffering != null){
						if(applicableOffering.getTolerance().isIncluded(baseOffering.getVersion())){
							jreSuId = baseOffering.getProperties().getProperty("packaged.jre.for.eclipse.ide"); //$NON-NLS-1$
							if (jreSuId != null)
								break;
						}
					}
				}
			}
		}
		// Every job adds exactly one id, falling back to this default when no property was found.
		if (jreSuId == null)
			jreSuId = "com.ibm.java.jre"; //$NON-NLS-1$
		jreSuIdsToFilter.add(jreSuId);
	}

}
