/*
 * Runs one install, update or uninstall of a profile through the Eclipse p2 engine. perform calls
 * initialize, adds the agent's cache to the profile's cache extensions, copies the launcher
 * plugins, computes a provisioning plan and executes it, then saves the profile id, the plan
 * version and the data area. After that it either fixes up platform.xml or, on a final uninstall,
 * cleans up. The plan is built from p2 metadata repositories exported into temporary directories
 * from each offering or fix in the session, loaded together with the metadata cache. The units
 * found for the new content become requirements of one synthetic group unit, and its timestamp
 * version is saved so the next run can find and replace it. getAdditionsAndRemovals computes the
 * same plan without executing it and records the changes in a qualification history held by the
 * P2Engine singleton; dispose unloads the repositories afterwards.
 */
package com.ibm.cic.agent.internal.core.p2;

import com.ibm.cic.agent.core.AgentJob;
import com.ibm.cic.agent.core.AgentUtil;
import com.ibm.cic.agent.core.InstallContext;
import com.ibm.cic.agent.core.InstallTransaction;
import com.ibm.cic.agent.core.Profile;
import com.ibm.cic.agent.core.utils.AgentUserOptions;
import com.ibm.cic.agent.internal.core.InstallRegistry;
import com.ibm.cic.common.core.internal.utils.CicConstants;
import com.ibm.cic.common.core.model.IFix;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.core.model.InstallableUnitPair;
import com.ibm.cic.common.core.repository.IContentRepository;
import com.ibm.cic.common.core.repository.RepositoryUtils;
import com.ibm.cic.common.core.utils.CicMultiStatus;
import com.ibm.cic.common.core.utils.FileUtil;
import com.ibm.cic.common.core.utils.MapSet;
import com.ibm.cic.common.core.utils.SplitProgressMonitor;
import com.ibm.cic.common.core.utils.StatusUtil;
import com.ibm.cic.common.core.utils.Statuses;
import com.ibm.cic.common.core.utils.Util;
import com.ibm.cic.common.logging.Level;
import com.ibm.cic.common.logging.Logger;
import com.ibm.cic.common.p2EclipseAdapterData.IP2EclipseAdapterData;
import com.ibm.cic.common.p2EclipseAdapterData.IP2ReferenceData;
import com.ibm.cic.p2.model.CicP2Model;
import com.ibm.icu.util.GregorianCalendar;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.equinox.internal.p2.director.ProfileChangeRequest;
import org.eclipse.equinox.internal.p2.metadata.IRequiredCapability;
import org.eclipse.equinox.internal.provisional.p2.director.PlanExecutionHelper;
import org.eclipse.equinox.p2.core.IAgentLocation;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IInstallableUnitPatch;
import org.eclipse.equinox.p2.metadata.IProvidedCapability;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.IUpdateDescriptor;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.osgi.util.NLS;

/**
 * Holds state for one operation. The repository arrays, plan, install data and bundle data are
 * filled lazily during a run and reused by later steps of the same instance.
 */
public class P2EngineOperation {
	private static final Logger log = Logger.getLogger(P2EngineOperation.class);
	/**
	 * Joins units one per line when logUnits writes debug output.
	 */
	private static final Util.Formatter MULTI_LINE_FORMATTER = new Util.Formatter("\n"); //$NON-NLS-1$

	/**
	 * Symbolic id of the launcher startup plugin. getInstallData matches references against it,
	 * and uninstallOldLauncherPlugin deletes installed entries whose names begin with it followed
	 * by an underscore.
	 */
	private static final String LAUNCHER_PLUGIN_ID = "org.eclipse.equinox.launcher";  //$NON-NLS-1$
	
	/**
	 * Created anew by each initialize call over the p2 data area; dispose releases it and sets it
	 * to null.
	 */
	private P2Services p2Services;
	private final InstallTransaction directorTransaction;
	private final InstallableUnitPair[] ius;
	private final InstallContext context;
	private final AgentJob[] jobs;
	/**
	 * When true, getOrCreateProfile throws IllegalStateException instead of creating a missing p2
	 * profile.
	 */
	private final boolean profileMustExist;
	/**
	 * Set by initialize from P2Configuration. It is the key into the p2 profile registry and the
	 * fallback id when looking up the previously installed group unit.
	 */
	private String profileId;
	/**
	 * Starts from AgentUtil.isFinalUninstall for the jobs, and computePlan also forces it to true
	 * when there is nothing to install.
	 */
	private boolean isFinalUninstall;
	
	// repositories
	private URI[] artifactRepositories = null;
	/**
	 * Temporary directory URIs of the filtered per-offering repositories. getMetadataRepositories
	 * computes them once, and unloadMetadataRepositories deletes their directories.
	 */
	private URI[] metadataRepositories = null;
	
	// the plan
	private IProvisioningPlan plan = null;
	/**
	 * Version of the group unit being installed, or the empty version when nothing is installed.
	 * saveProfileProperties stores it so a later run can locate this group.
	 */
	private Version planVersion = Version.emptyVersion;
	private File p2DataArea = null;
	
	/**
	 * True only while this operation's cache URI is in the profile's cache extensions and has not
	 * yet been removed. The finally block of perform uses it to undo the addition on failure.
	 */
	private boolean cacheWasAdded = false;
	
	/**
	 * Memoized result of getInstallData, so installLauncherPlugins and computeUnitsToInstall read
	 * the references only once.
	 */
	private List<IP2ReferenceData> installData = null;
	/**
	 * Launcher references found as a side effect of getInstallData. Each stays null if the new
	 * content has no such reference, and installNewLauncherPlugin then skips it.
	 */
	private IP2ReferenceData launcherStartupPlugin = null;
	private IP2ReferenceData launcherLibraryPlugin = null;
	
	// all bundleData
	private ArrayList<IInstallableUnit> bundleData = null;
	
	/**
	 * Read from config.ini during initialize, before cleanupAfterFinalUninstall may delete that
	 * file, so that removeMacosxLauncherAppDir can still find the launcher directory.
	 */
	private File launcherPath = null;
		
	public P2EngineOperation(InstallTransaction directorTransaction, InstallableUnitPair[] ius, InstallContext context, AgentJob[] jobs, boolean profileMustExist) {
		this.directorTransaction = directorTransaction;
		this.ius = ius;
		this.context = context;
		this.jobs = jobs;
		this.profileMustExist = profileMustExist;
		// The flag can still change: computePlan sets it when the new content yields no unit to
		// install.
		isFinalUninstall = AgentUtil.isFinalUninstall(context.getEnclosingProfile(), jobs);
	}

	
	/**
	 * Runs the whole operation. Progress is split 1:1:9:44:1 over adding the cache, the launcher
	 * plugins, plan computation, plan execution and the final platform.xml fix-up. Each step
	 * returns early on error or cancel, and the finally block still runs.
	 */
	public IStatus perform(IProgressMonitor monitor) {
		IStatus status = Status.OK_STATUS;
		SplitProgressMonitor spm = new SplitProgressMonitor(monitor, new int[] {1, 1, 9, 44, 1});
		try {
			// p2 support must be switched on through the CIC_AGENT_P2_ENABLED user option.
			// Otherwise the exception thrown here is caught below and returned as an error status.
			if (!AgentUserOptions.CIC_AGENT_P2_ENABLED.isSet()) {
				throw new com.ibm.cic.common.core.utils.UnsupportedOperationException();
			}
						
			status = initialize();
			if (StatusUtil.isErrorOrCancel(status)) {
				return status;
			}
			status = addCache(spm.next());
			if (StatusUtil.isErrorOrCancel(status)) {
				return status;
			}
			status = installLauncherPlugins(spm.next());
			if (StatusUtil.isErrorOrCancel(status)) {
				return status;
			}					
			status = computePlan(spm.next());
			if (StatusUtil.isErrorOrCancel(status)) {
				return status;
			}					
			// Profile properties are saved only after the engine executes the plan successfully. A
			// failed run therefore leaves the earlier version recorded for the next run's
			// uninstall lookup.
			status = PlanExecutionHelper.executePlan(plan, p2Services.getEngine(), null, spm.next());
			if (StatusUtil.isErrorOrCancel(status)) {
				return status;
			}
			
			saveProfileProperties();
			
			// Read after computePlan, which may have set the flag when no unit remains to install.
			if (isFinalUninstall()) {
				//Remove profile and data for final uninstall
				
				//remove the agent's cache from p2's profile
				log.statusNotOK(removeCache());

				// For an existing Eclipse profile, the p2 profile and configuration area are left
				// in place. platform.xml is still rewritten, with the final-uninstall flag passed
				// to the fixup.
				if (!context.getEnclosingProfile().isExistingEclipseProfile()) {
					//remove the p2 profile and configuration leftovers
					cleanupAfterFinalUninstall();
				} else { //unless it is an existing Eclipse profile
					//fix up platform.xml
					status = fixupPlatformXml(spm.next());
				}
			} else {
				//fix up platform.xml
				status = fixupPlatformXml(spm.next());
			}
		
			// Asks the P2Engine singleton to save its qualification history, which
			// getAdditionsAndRemovals may have updated.
			P2Engine.getInstance().saveQualificationHistory();
			
		} catch (Exception e) {
			// The error is assigned to status rather than only returned, so the finally block sees
			// it and rolls back the cache extension.
			status = new Status(IStatus.ERROR, Activator.getPluginId(), e.getMessage(), e);
			return status;
		} finally {
			// Rollback runs only if addCache actually provisioned a change. A failed removal is
			// only logged, and the original status is still returned.
			if (cacheWasAdded && StatusUtil.isErrorOrCancel(status)) {
				//try to rollback to the pre-operation state
				log.statusNotOK(removeCache());
			}
			spm.done();
			monitor.done();
		}
		return status;
	}

	/**
	 * Computes the plan without executing it and fills additions and removals keyed by id_version;
	 * for example, unit a.b at 1.0.0 is stored under a.b_1.0.0. A fresh qualification history is
	 * loaded from the enclosing profile and set on the P2Engine singleton before planning, because
	 * useTightTolerance reads it while requirements are built. Progress gives 90 parts to planning
	 * and one each to the two queries and the patch check.
	 */
	public IStatus getAdditionsAndRemovals(Map additions, Map removals, IProgressMonitor monitor) {
		IStatus status = initialize();
		if (StatusUtil.isErrorOrCancel(status)) {
			return status;
		}

		P2EclipseQualificationHistory qualificationHistory = new P2EclipseQualificationHistory(context.getEnclosingProfile());
		qualificationHistory.load();
		P2Engine.getInstance().setQualificationHistory(qualificationHistory);

		SplitProgressMonitor spm = new SplitProgressMonitor(monitor, new int[] {90, 1, 1, 1});
		try {
			status = computePlan(spm.next());
			if (StatusUtil.isErrorOrCancel(status)) {
				return status;
			}
					
			IQueryResult remQuery = plan.getRemovals().query(QueryUtil.ALL_UNITS, spm.next());
			IInstallableUnit[] removed = (IInstallableUnit[]) remQuery.toArray(IInstallableUnit.class);
			// Each removed unit is dropped from the qualification history and each added unit is
			// recorded, so checkPatches sees the installed state the plan would produce.
			for (IInstallableUnit iuToRemove : removed) {
				removals.put(getVersionedUnitId(iuToRemove), iuToRemove);					
				qualificationHistory.remove(iuToRemove);
			}
			
			IQueryResult addQuery = plan.getAdditions().query(QueryUtil.ALL_UNITS, spm.next());
			IInstallableUnit[] added = (IInstallableUnit[]) addQuery.toArray(IInstallableUnit.class);
			for (IInstallableUnit iuToAdd : added) {
				additions.put(getVersionedUnitId(iuToAdd), iuToAdd);
				qualificationHistory.add(iuToAdd);
			}
			
			//sanity check - look for patches that don't match a feature being modified
			status = checkPatches(qualificationHistory, spm.next());
			if (StatusUtil.isErrorOrCancel(status)) {
				return status;
			}			
		} finally {
			spm.done();
			monitor.done();
		}
		return status;
	}
	
	/**
	 * Unregisters the session's metadata repositories and deletes their temporary directories,
	 * then releases the p2 services. The repositories go first because unloading them uses
	 * p2Services; a second call finds the fields cleared and does nothing.
	 */
	public void dispose() {
		unloadMetadataRepositories();
		unloadArtifactRepositories();
		if (p2Services != null) {
			p2Services.dispose();
			p2Services = null;
		}
	}
		
	public P2Services getP2Services() {
		return p2Services;
	}

	protected InstallTransaction getDirectorTransaction() {
		return directorTransaction;
	}
	
	/**
	 * Loads the repositories, gets or creates the p2 profile, and derives a selection context from
	 * the profile's properties. It then builds a change request that removes the previously
	 * installed group unit and adds the new one, and asks the planner. Progress weights are
	 * 1:1:2:2:40. Any exception becomes an error status; otherwise the plan's own status is
	 * returned, and the plan stays in the field for execution, the additions and removals queries
	 * and the platform.xml fix-up.
	 */
	private IStatus computePlan(IProgressMonitor monitor) {
		SplitProgressMonitor spm = new SplitProgressMonitor(monitor, new int[] {1, 1, 2, 2, 40});
		try {									
			loadMetadataRepositories(spm.next());
			loadArtifactRepositories(spm.next());
			IProfile p = getOrCreateProfile();
			ProfileChangeRequest request = new ProfileChangeRequest(p);
			IInstallableUnit selectionContext = createSelectionContext(p);
			IInstallableUnit[] toInstall = computeUnitsToInstall(selectionContext, spm.next());
			IInstallableUnit[] toUninstall = computeUnitsToUninstall(spm.next());
			
			logUnits("installing", toInstall); //$NON-NLS-1$
			logUnits("uninstalling", toUninstall); //$NON-NLS-1$
			request.removeInstallableUnits(toUninstall);
			request.addInstallableUnits(toInstall);
			
			// No group unit means the new content yields no requirement. The run is then treated
			// as a final uninstall with the empty version.
			if (toInstall.length == 0) {
				planVersion = Version.emptyVersion;
				isFinalUninstall = true;
			} else {
				// computeUnitsToInstall returns at most one unit, the group, so the group's
				// version becomes the plan version.
				IInstallableUnit groupUnit = toInstall[0];
				planVersion = groupUnit.getVersion();
			}
			
			// Each added unit is marked as a profile root, which records it as a top-level install
			// in the profile.
			for(IInstallableUnit element : toInstall) {
				request.setInstallableUnitProfileProperty(element, IProfile.PROP_PROFILE_ROOT_IU, Boolean.toString(true));
			}
			
			// The planner only computes a plan from the profile and the request. perform executes
			// it later, and getAdditionsAndRemovals only inspects it.
			plan = p2Services.getPlanner().getProvisioningPlan(request, null, spm.next());
			return plan.getStatus();
		} catch (Exception e) {
			return new Status(IStatus.ERROR, Activator.getPluginId(), e.getMessage(), e);
		} finally {
			spm.done();
			monitor.done();
		}		
	}
	
	/**
	 * Reads the p2 profile id and data area from the context's configuration, creates the p2
	 * services over that data area and reads the launcher path. A CoreException keeps its own
	 * status; any other exception becomes an error status.
	 */
	private IStatus initialize() {
		try {
			P2Configuration p2Configuration = new P2Configuration(context);
			profileId = p2Configuration.getP2ProfileId(); 
			p2DataArea = p2Configuration.getP2DataArea();
			p2Services = new P2Services(p2DataArea);
			launcherPath = readLauncherPath();
		} catch (CoreException e) {
			return e.getStatus();
		} catch (Exception e) {
			return new Status(IStatus.ERROR, Activator.getPluginId(), e.getMessage(), e);
		}
		return Status.OK_STATUS;
	}
	private String getProfileId() {
		return profileId;
	}
	
	/**
	 * Returns the plan version saved by an earlier run's saveProfileProperties, or null if none
	 * was saved. computeUnitsToUninstall treats null as never installed, and createProfileVersion
	 * compares against it.
	 */
	private Version getProfileVersion() {
		String versionString = context.getLocalProperty(P2Constants.P2_PROFILE_VERSION);
		return versionString != null ? Version.parseVersion(versionString) : null;
	}

	/**
	 * Must run only after a successful plan execution, because later runs read these values back
	 * through getProfileVersion.
	 */
	private void saveProfileProperties() {
		context.setLocalProperty(P2Constants.P2_PROFILE_ID, getProfileId());
		context.setLocalProperty(P2Constants.P2_PROFILE_VERSION, planVersion.toString());
		context.setLocalProperty(P2Constants.P2_DATA_AREA, p2DataArea.toString());
	}
	
	public boolean isFinalUninstall() {
		return isFinalUninstall;
	}
	
	/**
	 * Returns null when the registry has no profile with this id. A profile the registry reports
	 * as not current is fetched again.
	 */
	private IProfile getProfile() {
		IProfileRegistry profileRegistry = p2Services.getProfileRegistry();
		String id = getProfileId();
		IProfile profile = profileRegistry.getProfile(id);
		if (profile != null && !profileRegistry.isCurrent(profile)) {
			// make sure we have a the current version
			profile = profileRegistry.getProfile(id);
		}
				
		return profile;
	}
	/**
	 * Adds a p2 profile only if none exists. Both its install folder and its cache folder are the
	 * install location, and its configuration folder comes from the context. Its environments
	 * string is built from the enclosing profile: for example,
	 * osgi.os=linux,osgi.ws=gtk,osgi.arch=x86 when Utils returns those values.
	 */
	private IProfile createProfile() throws ProvisionException {
		IProfile profile = getProfile();
		if (profile == null) {
			HashMap properties = new HashMap();
			String installLocation = context.getInstallLocation();
			properties.put(IProfile.PROP_INSTALL_FOLDER, installLocation);
			properties.put(IProfile.PROP_CONFIGURATION_FOLDER, context.getLocation("configLocation")); //$NON-NLS-1$
			com.ibm.cic.agent.core.api.IProfile cicProfile = context.getEnclosingProfile();
			String env = "osgi.os=" //$NON-NLS-1$
					+ Utils.getOS(cicProfile) + ",osgi.ws=" + Utils.getWS(cicProfile) //$NON-NLS-1$
					+ ",osgi.arch=" + Utils.getOSArch(cicProfile); //$NON-NLS-1$
			properties.put(IProfile.PROP_ENVIRONMENTS, env);
			properties.put(IProfile.PROP_NAME, getProfileId());
			properties.put(IProfile.PROP_CACHE, installLocation);
			properties.put(IProfile.PROP_INSTALL_FEATURES, Boolean.TRUE.toString());
			profile = p2Services.getProfileRegistry().addProfile(getProfileId(), properties);
		}
		return profile;
	}
	
	/**
	 * Both addCache and computePlan call this, so the profile normally exists by the time the plan
	 * is computed.
	 */
	private IProfile getOrCreateProfile() throws ProvisionException {
		IProfile p = getProfile();
		if (p == null) {
			if (profileMustExist) {
				throw new IllegalStateException(NLS.bind(Messages.P2EngineOperation_p2ProfileNotFound, getProfileId()));
			}
			p = createProfile();
		}
		return p;		
	}
	
	/**
	 * Clears the manager first, so the planner sees only the metadata cache and this session's
	 * filtered repositories. The second half of the progress gets one tick per repository plus one
	 * for the cache, which is loaded first.
	 */
	private void loadMetadataRepositories(IProgressMonitor monitor) throws CoreException {
		SplitProgressMonitor spm = new SplitProgressMonitor(monitor, 2);
		try {
			
			IMetadataRepositoryManager repoMgr = p2Services.getMetadataRepoMan();
			Utils.removeAllRepositories(repoMgr);
			
            URI[] repos = getMetadataRepositories(spm.next());
            SplitProgressMonitor spm2 = new SplitProgressMonitor(spm.next(), repos.length + 1);
            try {
                loadMetadataCacheRepository(spm2.next());                   
                for (URI repo : repos) {
                    repoMgr.loadRepository(repo, spm2.next());
                }				
            } finally {
                spm2.done();
            }
            
		} finally {
			spm.done();
			monitor.done();
		}
	}

	/**
	 * Loads each URI from getArtifactRepositories into the artifact repository manager, one
	 * progress tick each.
	 */
	private void loadArtifactRepositories(IProgressMonitor monitor) throws ProvisionException {
		URI[] repos = getArtifactRepositories();
		SplitProgressMonitor spm = new SplitProgressMonitor(monitor, repos.length);
		try {
			for (URI repo : repos) {
				p2Services.getArtifactRepoMan().loadRepository(repo, spm.next());
			}
		} finally {
			spm.done();
			monitor.done();
		}
	}

	/**
	 * Unregisters each repository and also deletes its directory, because these URIs point at the
	 * temporary directories made by getFilteredP2Repository. The field is then cleared, so a
	 * second call does nothing.
	 */
	private void unloadMetadataRepositories() {
		if (metadataRepositories != null) {
			for (URI repo : metadataRepositories) {
				p2Services.getMetadataRepoMan().removeRepository(repo);
				FileUtil.rm_r(new File(repo), true);
			}			
			metadataRepositories = null;
		}
	}

	/**
	 * Only unregisters the repositories; nothing on disk is deleted for artifact repositories.
	 */
	private void unloadArtifactRepositories() {
		if (artifactRepositories != null) {
			for (URI repo : artifactRepositories) {
				p2Services.getArtifactRepoMan().removeRepository(repo);
			}			
			artifactRepositories = null;
		}
	}
		
	/**
	 * Collects requirements from the new content's p2 references, then the fragments found by
	 * addCuFragments, then the default tooling bundles, and wraps them all in one group unit. When
	 * no reference produces a requirement, it returns an empty array, skips fragments and
	 * defaults, and consumes the third progress tick directly.
	 */
	private IInstallableUnit[] computeUnitsToInstall(IInstallableUnit selectionContext, IProgressMonitor monitor) {
		ArrayList<IRequirement> result = new ArrayList<IRequirement>();
		SplitProgressMonitor spm = new SplitProgressMonitor(monitor, new int[] {1, 3, 7});
		try {
			List<IP2ReferenceData> data = getInstallData(spm.next());
			addUnits(result, data, spm.next());
			if (result.size() == 0) {
				spm.next().done();
				return new IInstallableUnit[0];
			}
			addCuFragments(result, selectionContext, spm.next());
		} finally {
			spm.done();
			monitor.done();
		}
			
		// Runs after the monitor is done. Each default is added only if the loaded metadata
		// repositories contain that exact id and version.
		addDefaultBundles(result);
		
		return new IInstallableUnit[] { createGroup(result) };
	}

	private String getGroupId() {
		return context.getUniqueId();
	}

	/**
	 * Finds the group unit installed by the previous run. It uses the saved plan version, trying
	 * the group id first and the p2 profile id second. An empty array means nothing is removed.
	 */
	private IInstallableUnit[] computeUnitsToUninstall(IProgressMonitor monitor) {
		try {
			Version version = getProfileVersion();
			if (version == null) { 
				// there was never an installed version 
				return new IInstallableUnit[0];
			}
			IProfile profile = getProfile();
			IInstallableUnit oldUnit = Utils.findP2Unit(log, profile, getGroupId(), version);
			if (oldUnit == null) {
				//try using the profile ID
				oldUnit = Utils.findP2Unit(log, profile, getProfileId(), version);
			}
			return oldUnit == null ? new IInstallableUnit[0] : new IInstallableUnit[] {oldUnit};
		} finally {
			monitor.done();
		}
	}
	
	/**
	 * Loads the metadata cache from the cache directory under the agent location's p2 core data
	 * area. A repository that does not exist is skipped; any other load failure propagates.
	 */
	private void loadMetadataCacheRepository(IProgressMonitor monitor) throws ProvisionException {
		try {
			URI uri = getMetadataRepositoryURI(p2Services.getAgentLocation());
			if (uri != null) {
				try {
					p2Services.getMetadataRepoMan().loadRepository(uri, monitor);
				} catch (ProvisionException e) {
					// a missing repository is ignored
					if (e.getStatus().getCode() != ProvisionException.REPOSITORY_NOT_FOUND) {
						throw e;
					}
				}
			}
		} finally {
			monitor.done();
		}
	}

	private URI getMetadataRepositoryURI(IAgentLocation loc) {
		return URIUtil.append(loc.getDataArea("org.eclipse.equinox.p2.core"), "cache/");		 //$NON-NLS-1$ //$NON-NLS-2$
	}
	

	/**
	 * Adds requirements for the OSGi, update-feature and source tooling defaults, each only when
	 * its exact version is found.
	 */
	private void addDefaultBundles(ArrayList<IRequirement> result) {
		addDefaultBundle(result, P2Constants.TOOLING_OSGI_BUNDLE_DEFAULT, P2Constants.TOOLING_OSGI_BUNDLE_DEFAULT_VERSION);
		addDefaultBundle(result, P2Constants.TOOLING_UPDATE_FEATURE_DEFAULT, P2Constants.TOOLING_UPDATE_FEATURE_DEFAULT_VERSION);
		addDefaultBundle(result, P2Constants.TOOLING_SOURCE_DEFAULT, P2Constants.TOOLING_SOURCE_DEFAULT_VERSION);
	}


	private void addDefaultBundle(ArrayList<IRequirement> result, String id, Version version) {
		IInstallableUnit p2unit = findP2Unit(id, version);
		if (p2unit != null) {				
			result.add(createInstallRequirement(p2unit));			
		}
	}
	
	/**
	 * Gathers one filtered repository per distinct offering or fix id: first from jobs that target
	 * this profile, then from every installed offering and fix of the profile. The id set makes an
	 * installed entry already seen in a job skip its export. Each source takes one progress tick
	 * even when it is skipped. IOException and CoreException are returned as a status instead of
	 * being thrown.
	 */
	private IStatus getSessionP2Repositories(ArrayList repositories, IProgressMonitor monitor) {
		Profile profile = context.getEnclosingProfile();
		HashSet<String> seenBefore = new HashSet<String>();
		InstallRegistry.ProfileInstallRegistry registry = profile.getInstallRegistry();
		IOffering[] installedOfferings = registry.getInstalledOfferings();
		IFix[] installedFixes = registry.getInstalledFixes();
		MapSet<String, Version> p2Units = createP2UnitIdToVersionsMap();
		SplitProgressMonitor spm = new SplitProgressMonitor(monitor, jobs.length + installedOfferings.length + installedFixes.length);
		try {
			for (AgentJob job : jobs) {
				IProgressMonitor nextMonitor = spm.next();
				if (profile.equals(job.getProfile())) {
					IOfferingOrFix oof = job.getOfferingOrFix();
					addRepository(repositories, seenBefore, p2Units, oof, nextMonitor);
				}
			}
			for (IOffering offering : installedOfferings) {
				addRepository(repositories, seenBefore, p2Units, offering, spm.next());
			}
			for (IFix fix : installedFixes) {
				addRepository(repositories, seenBefore, p2Units, fix, spm.next());
			}
		} catch (IOException e) {
			return new Status(IStatus.ERROR, Activator.getPluginId(), e.getMessage(), e);
		} catch (CoreException e) {
			return e.getStatus();
		} finally {
			spm.done();
			monitor.done();
		}
		return Status.OK_STATUS;		
	}

	/**
	 * seenBefore.add returns false for an id already handled, so each id is exported at most once.
	 * A null directory means the offering carries no p2 repository and adds nothing.
	 */
	private void addRepository(ArrayList repositories, HashSet<String> seenBefore, MapSet<String, Version> p2Units, IOfferingOrFix oof,
			IProgressMonitor monitor) throws CoreException, IOException {
		if (seenBefore.add(oof.getIdentity().getId())) {
			File tempDir = getFilteredP2Repository(oof, p2Units, monitor);
			if (tempDir != null) {
				repositories.add(tempDir.toURI());
			}
		}
	}

	/**
	 * Returns null, creating nothing, when the offering has no content repository or that
	 * repository holds no p2 repository. Otherwise it exports the p2 metadata as content.xml into
	 * a new temporary directory and loads it. It then removes the units matched by a P2FilterQuery
	 * built from the id-to-versions map and returns the directory for later loading.
	 */
	private File getFilteredP2Repository(IOfferingOrFix oof, MapSet<String, Version> p2Units,
			IProgressMonitor monitor) throws CoreException, IOException {
		SplitProgressMonitor spm = new SplitProgressMonitor(monitor, 4);
		IContentRepository contentRepo = RepositoryUtils.getContentRepository(oof);
		if (contentRepo != null && contentRepo.containsP2Repository(spm.next())) {
			File tempDir = FileUtil.createTempDir(oof.getIdentity().getId(), null, null);
			File destFile = new File(tempDir, "content.xml");
			StatusUtil.throwIfError(contentRepo.exportP2Repository(destFile, spm.next()));
			IMetadataRepositoryManager metadataRepoMan = p2Services.getMetadataRepoMan();
			IMetadataRepository p2Repo = metadataRepoMan.loadRepository(tempDir.toURI(), 0, spm.next());
			try {
				P2FilterQuery query = new P2FilterQuery(p2Units);
				IQueryResult result = p2Repo.query(query, spm.next());
				p2Repo.removeInstallableUnits(result.toUnmodifiableSet());
			} finally {
				// Unregistered even when the query fails. loadMetadataRepositories loads the
				// directory again through its URI.
				metadataRepoMan.removeRepository(p2Repo.getLocation());
			}
			return tempDir;
		}
		return null;
	}

	/**
	 * Maps each p2 reference id of the target units to its versions, converted from OSGi form.
	 * Pairs without a target, as in a pure removal, and units without p2 adapter data contribute
	 * nothing.
	 */
	private MapSet<String, Version> createP2UnitIdToVersionsMap() {
		MapSet.MapHashSet set = new MapSet.MapHashSet(new HashMap(ius.length));
		for (InstallableUnitPair pair : ius) {
			com.ibm.cic.common.core.model.IInstallableUnit iu = pair.getTo();
			if (iu == null) {
				continue;
			}
			if (iu.getAdapterData() instanceof IP2EclipseAdapterData) {
				IP2EclipseAdapterData p2ad = (IP2EclipseAdapterData) iu.getAdapterData();
				for (Iterator j = p2ad.getP2ReferencesList().iterator(); j.hasNext();) {
					IP2ReferenceData p2AdapterData = (IP2ReferenceData) j.next();
					set.add(p2AdapterData.getId(), CicP2Model.fromOSGiVersion(p2AdapterData.getVersion()));
				}
			}
		} 
		return set;
	}

	/**
	 * Computes the list once per operation and caches it; a later call only completes the monitor.
	 * A non-OK status from collecting the repositories is thrown as a CoreException.
	 */
	private URI[] getMetadataRepositories(IProgressMonitor monitor) throws CoreException {
		if (metadataRepositories == null) {

			ArrayList repositories = new ArrayList();
			IStatus status = getSessionP2Repositories(repositories, monitor);
			if (!status.isOK()) {
				throw new CoreException(status);
			}
			
			metadataRepositories = (URI[]) repositories.toArray(new URI[repositories.size()]);
		} else {
			monitor.done();
		}
		return metadataRepositories;
	}
	
	private URI[] getArtifactRepositories() {
		if (artifactRepositories == null) {
			artifactRepositories = new URI[] {};
		}
		return artifactRepositories;
	}
	
	/**
	 * Parses the reference's version string and looks up that exact unit in the loaded metadata
	 * repositories.
	 */
	private IInstallableUnit findP2Unit(IP2ReferenceData ref) {
		String id = ref.getId();
		Version version = Version.parseVersion(ref.getVersionStr());
		return findP2Unit(id, version);
	}
	
	private IInstallableUnit findP2Unit(String id, Version version) {
		return Utils.findP2Unit(log, p2Services.getMetadataRepoMan(), id, version);		
	}
	
	/**
	 * Queries the loaded repositories for fragments that match the selection context and the
	 * bundles collected in bundleData, so it must run after addUnits. Each match is required
	 * through createInstallRequirement at its own version.
	 */
	private void addCuFragments(ArrayList<IRequirement> list, IInstallableUnit selectionContext, IProgressMonitor monitor) {
		FragmentQuery query = new FragmentQuery(selectionContext, bundleData);
		IQueryResult<IInstallableUnit> result = p2Services.getMetadataRepoMan().query(query, monitor);
		Set<IInstallableUnit> units = result.toUnmodifiableSet();
		ArrayList<IRequiredCapability> cuInstallReqs = new ArrayList<IRequiredCapability>(units.size());				
		for (IInstallableUnit unit : units) {
			IRequiredCapability installReq = createInstallRequirement(unit);						
			cuInstallReqs.add(installReq);
		}
		list.addAll(cuInstallReqs);
	}

	/**
	 * Builds a force-install requirement around the unit's own version, with tolerance chosen by
	 * useTightTolerance. The assertion records that the helper is expected to return non-null
	 * here.
	 */
	private IRequiredCapability createInstallRequirement(IInstallableUnit unit) {
		org.osgi.framework.Version osgiVersion = CicP2Model.toOSGiVersion(unit.getVersion());
		IRequiredCapability installReq = Utils.determineInstallRequirement(IP2ReferenceData.ForceInstall.YES, unit, osgiVersion, useTightTolerance(unit));
		assert installReq != null;
		return installReq;
	}

	/**
	 * Resets bundleData, then resolves each reference to a p2 unit. A reference that does not
	 * resolve is skipped silently, and a null requirement adds nothing. A resolved bundle unit is
	 * still recorded in bundleData for the fragment query.
	 */
	private void addUnits(ArrayList<IRequirement> list, List data, IProgressMonitor monitor) {
		SplitProgressMonitor spm = new SplitProgressMonitor(monitor, data.size());
		//create fragment lists				
		bundleData = new ArrayList<IInstallableUnit>(data.size());
		try {
			for (Iterator iterator = data.iterator(); iterator.hasNext();) {
				IP2ReferenceData ref = (IP2ReferenceData) iterator.next();
				IInstallableUnit p2Unit = findP2Unit(ref);
				if (p2Unit != null) {
					IRequiredCapability installRequirement = Utils.determineInstallRequirement(ref.getForceInstall(), p2Unit, ref.getVersion(), useTightTolerance(p2Unit));
					if (installRequirement != null) {
						list.add(installRequirement);
					}
					if (Utils.isBundleUnit(p2Unit)) {
						bundleData.add(p2Unit);
					}
				}
				spm.next().done();
			}
		} finally {
			spm.done();
			monitor.done();
		}
	}

	/**
	 * Collects the p2 references of every target unit whose adapter id is p2Eclipse and caches the
	 * list in installData. As a side effect it records the launcher startup and launcher library
	 * references, which installLauncherPlugins relies on. A p2Eclipse unit with no references is
	 * logged as an error but does not stop the run.
	 */
	private List<IP2ReferenceData> getInstallData(IProgressMonitor monitor) {
		if (installData != null) {
			monitor.done();
			return installData;
		}
		ArrayList<IP2ReferenceData> result = new ArrayList<IP2ReferenceData>();
		SplitProgressMonitor spm = new SplitProgressMonitor(monitor, ius.length);
		String launcherLibraryPluginId = getLauncherLibraryPluginId();
		try {
			for (InstallableUnitPair pair : ius) {
				com.ibm.cic.common.core.model.IInstallableUnit unit = pair.getTo();
				if (unit == null) {
					spm.next().done();
					continue;
				}
				
				String adapterId = unit.getAdapterId();
				if (adapterId.equals("p2Eclipse")) { //$NON-NLS-1$
					List<IP2ReferenceData> dataList = Utils.getP2ReferencesList(unit);
					if (dataList.isEmpty()) {
						log.error(Messages.P2EngineOperation_missingBundleOrFeatureData, new Object[] { unit.getIdentity().getId(), unit.getVersion().toString() });
					}
					for (IP2ReferenceData data: dataList) {
						result.add(data);
						if (LAUNCHER_PLUGIN_ID.equals(data.getId())) {
							launcherStartupPlugin = data;
						} else if (launcherLibraryPluginId.equals(data.getId())) {
							launcherLibraryPlugin = data;
						}
					}						
				}
				spm.next().done();
			}
		} finally {
			spm.done();		
			monitor.done();
		}
		installData = result;
		return result;
	}

	/**
	 * Create the group IU for our profile.
	 * 
	 * @return the group IU
	 */
	private IInstallableUnit createGroup(Collection<IRequirement> installRequirements) {
		MetadataFactory.InstallableUnitDescription description = new MetadataFactory.InstallableUnitDescription();
		String id = getGroupId();
		String name = context.getEnclosingProfile().getProfileId();
		// A new timestamp version on each run, kept distinct from the saved one by
		// createProfileVersion.
		Version version = createProfileVersion();
		description.setId(id);
		description.setVersion(version);
		description.setUpdateDescriptor(createUpdateDescriptor(id, version));
		description.setProperty(MetadataFactory.InstallableUnitDescription.PROP_TYPE_GROUP, Boolean.toString(true));
		description.setProperty(IInstallableUnit.PROP_NAME, name);
		description.setProperty(IInstallableUnit.PROP_DESCRIPTION, name);
		description.setProperty(IInstallableUnit.PROP_PROVIDER, "Example Corp"); //$NON-NLS-1$
		description.addProvidedCapabilities(createProvidedCapabilities(id, version));
		description.addRequirements(installRequirements);
		IInstallableUnit unit = MetadataFactory.createInstallableUnit(description);
		// Only with debug logging on is the unit also written out to a file for inspection.
		if (log.isDebugLoggable()) {
			logGroupUnit(unit);
		}
		return unit;
	}

	/**
	 * Writes the unit into a throwaway simple metadata repository, moves its content.xml to a
	 * sibling file, deletes the repository directory and logs the file's URL at debug level. Any
	 * failure is logged and ignored, so this debug output never affects the plan.
	 */
	private void logGroupUnit(IInstallableUnit unit) {
		try {
			File tempP2Repo = FileUtil.createTempFile("p2Repo", null);
			tempP2Repo = tempP2Repo.getCanonicalFile();
			// The temp file only reserves a unique name: it is deleted and a directory is created
			// in its place.
			FileUtil.rm(tempP2Repo);
			FileUtil.makeDirectories(tempP2Repo);
			
			URI uri = tempP2Repo.toURI();
			IMetadataRepositoryManager metadataRepoMan = p2Services.getMetadataRepoMan();
			IMetadataRepository repository = metadataRepoMan.createRepository(uri, uri.toString(), IMetadataRepositoryManager.TYPE_SIMPLE_REPOSITORY, null);
			repository.addInstallableUnits(Collections.singleton(unit));
			metadataRepoMan.removeRepository(uri);
			
			File contentXml = new File(tempP2Repo, "content.xml");
			
			String path = tempP2Repo.getPath();
			// replace the last three characters of the temp path with "xml"
			File tempContentXml = new File(path.substring(0, path.length() - 3) + "xml");
			FileUtil.renameTo(contentXml, tempContentXml, true);
			FileUtil.rm_r(tempP2Repo, true);
			String name = unit.getProperty(IInstallableUnit.PROP_NAME);
			
			log.log(Level.DEBUG, tempContentXml.toURI().toURL().toString(), "See P2 root unit for \"{0}\" profile", new Object[] {name}); //$NON-NLS-1$
		} catch (Exception e) {
			log.error(e);
		}
	}

	/**
	 * The range runs from 0.0.0 inclusive up to the new version exclusive. The planner can
	 * therefore treat this group as an update of any earlier group with the same id and a lower
	 * version.
	 */
	private IUpdateDescriptor createUpdateDescriptor(String id, Version version) {
		return MetadataFactory.createUpdateDescriptor(id, new VersionRange(Version.createOSGi(0, 0, 0), true, version, false), 0, null);
	}
	/**
	 * The group provides its own id and version in the installable-unit namespace, so requirements
	 * and update lookups by id can find it.
	 */
	private Collection createProvidedCapabilities(String id, Version version) {
		ArrayList result = new ArrayList();
		IProvidedCapability providedCapability = MetadataFactory.createProvidedCapability(IInstallableUnit.NAMESPACE_IU_ID, id, version);
		result.add(providedCapability);
		return result;
	}
	private boolean useTightTolerance() {
		return !context.getEnclosingProfile().isExistingEclipseProfile();
	}
	
	/**
	 * Tight tolerance applies to every unit when the profile is not an existing Eclipse profile.
	 * Otherwise it applies only to units the qualification history marks as installed, and to no
	 * unit when no history is set on the P2Engine singleton.
	 */
	private boolean useTightTolerance(IInstallableUnit unit) {
		if (useTightTolerance()) {
			return true;
		}
		P2EclipseQualificationHistory qualificationHistory = P2Engine.getInstance().getQualificationHistory();
		if (qualificationHistory == null) {
			return false;
		}
		return qualificationHistory.isInstalled(unit);
	}
	
	/**
	 * @param version
	 * @return tolerance that matches the precise version passed in 
	 */
	public static VersionRange createExactTolerance(org.eclipse.equinox.p2.metadata.Version version) { 
		// For 1.2.3 the range is [1.2.3, 1.2.3], so only that exact version, qualifier included,
		// matches.
		return new VersionRange(version, true, version, true);
	}
	
	/**
	 * @param version
	 * @return tolerance that matches versions in range [version.major.version.minor.version.micro, version.major.(version.minor + 1).0) 
	 */
	public static VersionRange createEquivalentTolerance(org.eclipse.equinox.p2.metadata.Version version) { 
		// Example: 3.4.2.v1 gives [3.4.2, 3.5.0). The qualifier is dropped from the lower bound,
		// so every qualified build of 3.4.2 is included.
		org.osgi.framework.Version osgiVersion = CicP2Model.toOSGiVersion(version);
		org.eclipse.equinox.p2.metadata.Version minVersion = org.eclipse.equinox.p2.metadata.Version.createOSGi(osgiVersion.getMajor(), osgiVersion.getMinor(), osgiVersion.getMicro());
		org.eclipse.equinox.p2.metadata.Version maxVersion = org.eclipse.equinox.p2.metadata.Version.createOSGi(osgiVersion.getMajor(), osgiVersion.getMinor() + 1, 0);
		return new VersionRange(minVersion, true, maxVersion, false);
	}

	/**
	 * @param version
	 * @return tolerance that matches versions in range [version, (version.major + 1).0.0) 
	 */
	public static VersionRange createCompatibleTolerance(org.eclipse.equinox.p2.metadata.Version version) { 
		// Example: 3.4.2 gives [3.4.2, 4.0.0). Unlike the equivalent range, the lower bound keeps
		// the full version, qualifier included.
		org.osgi.framework.Version osgiVersion = CicP2Model.toOSGiVersion(version);
		org.eclipse.equinox.p2.metadata.Version maxVersion = org.eclipse.equinox.p2.metadata.Version.createOSGi(osgiVersion.getMajor() + 1, 0, 0);
		return new VersionRange(version, true, maxVersion, false);
	}

	/**
	 * Create a new version for this profile from the current date and time.
	 * If it equals the previously saved profile version, hundredths of a second are appended.
	 * 
	 * @return a new version for this profile
	 */
	private Version createProfileVersion() {
		long millis = System.currentTimeMillis();
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis(millis);
		StringBuffer sb = new StringBuffer();
		
		// The qualifier is hour, minute and second, each padded to two digits; for example,
		// 09:05:07 gives 090507. Year, month and day become major, minor and micro.
		appendInt2(sb, calendar.get(GregorianCalendar.HOUR_OF_DAY));
		appendInt2(sb, calendar.get(GregorianCalendar.MINUTE));
		appendInt2(sb, calendar.get(GregorianCalendar.SECOND));
		
		int major = calendar.get(GregorianCalendar.YEAR);
		// Calendar months count from zero, hence the plus one.
		int minor = calendar.get(GregorianCalendar.MONTH) + 1;
		int micro = calendar.get(GregorianCalendar.DAY_OF_MONTH);
		Version version = Version.createOSGi(major, minor, micro, sb.toString());
		// A centisecond suffix is added only when this second's version equals the saved one. For
		// example, 345 ms appends 34, turning 090507 into 09050734.
		if (version.equals(getProfileVersion())) {
			int msec = calendar.get(GregorianCalendar.MILLISECOND);
			appendInt2(sb, msec/10);	//give it 10 msec resolution
			version = Version.createOSGi(major, minor, micro, sb.toString());
		}
		return version;
	}

	/**
	 * Append a 2-digit version of an integer (though may be more than two digits).
	 * 
	 * @param sb the string buffer to receive the formatted integer
	 * @param i the integer
	 * @return the StringBuffer parameter (for chaining)
	 */
	private StringBuffer appendInt2(StringBuffer sb, int i) {
		// Example: 7 becomes 07, while 123 is appended unpadded as 123.
		if (i < 10) { sb.append('0'); }
		sb.append(i);
		return sb;
	}

	
	/**
	 * Skips the formatting work unless debug logging is on and there is something to log.
	 */
	private void logUnits(String action, IInstallableUnit[] units) {
		if ((units.length == 0) || !log.isDebugLoggable()) {
			return;
		}
		log.debug("{0} {1} units:\n{2}", new Object[] {action, String.valueOf(units.length), Util.toString(units, MULTI_LINE_FORMATTER)}); //$NON-NLS-1$
	}
	
	/**
	 * Subdirectories of the configuration area removed on a final uninstall, but only when this
	 * install created that area.
	 */
	private static final String[] configDirsToDelete = new String[] {
		"org.eclipse.osgi", "org.eclipse.core.runtime", "org.eclipse.equinox.app",  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		"org.eclipse.equinox.launcher",  "org.eclipse.equinox.source", //$NON-NLS-1$ //$NON-NLS-2$
		"org.eclipse.ui.intro.universal", "org.eclipse.equinox.simpleconfigurator", //$NON-NLS-1$ //$NON-NLS-2$
		".settings" //$NON-NLS-1$
	};
	private static final String[] configFilesToDelete = new String[] {
		P2Constants.CONFIG_INI
	};

	
	/**
	 * Removes the p2 profile, the install directory's artifacts file and the update directory in
	 * the configuration area. The listed configuration directories, config.ini, top-level .log
	 * files and empty directories are deleted only if rm_r reports success and the context created
	 * the configuration directory. The same condition governs removal of the macOS launcher
	 * directory.
	 */
	private void cleanupAfterFinalUninstall() {
		// Remove from the p2 profile registry
		p2Services.getProfileRegistry().removeProfile(getProfileId());

		String installLocation = context.getInstallLocation();
		File installDir = new File(installLocation);
		File artifactsXml = new File(installDir, P2Constants.ARTIFACTS_XML_NAME);
		FileUtil.rm(artifactsXml);			

		String configLocation = context.getLocation("configLocation"); //$NON-NLS-1$
		File cfgDir = new File(configLocation);
		boolean removedConfigurator = FileUtil.rm_r(new File(cfgDir, P2Constants.ORG_ECLIPSE_UPDATE_DIR_NAME), true);
		boolean createdConfigLocation = context.createdDirectory(cfgDir);
		// clean up the configuration area only if it was created here
		if (removedConfigurator && createdConfigLocation) {
			for (String dir : configDirsToDelete) {
				FileUtil.rm_r(new File(cfgDir, dir), true);
			}
			for(String file : configFilesToDelete) {
				FileUtil.delete(new File(cfgDir, file));
			}
			// Matches only files directly in the configuration directory whose names end in .log.
			// listFiles returns null when the directory cannot be listed, hence the null check.
			File[] logFiles = cfgDir.listFiles(new FilenameFilter(){
				public boolean accept(File dir, String name) {
					return name.endsWith(".log"); //$NON-NLS-1$
				}});
			if (logFiles != null) {
				for(File file : logFiles) {
					FileUtil.delete(file);
				}
			}
			FileUtil.deleteEmptyDirsLogIOE(cfgDir);
			removeMacosxLauncherAppDir();
		} 
	}
	
	/**
	 * Read the launcher path from config.ini
	 * @return the launcher <code>File</code> or <code>null</code> if not found.
	 */
	private File readLauncherPath() {
		String configLocation = context.getLocation("configLocation"); //$NON-NLS-1$
		File cfgDir = new File(configLocation);
		File configIni = new File(cfgDir, P2Constants.CONFIG_INI);
		Properties configProperties = new Properties();
		Utils.readPropertiesFile(configIni, configProperties);
		// An absent property gives null, which makes removeMacosxLauncherAppDir do nothing.
		String propertyLauncherPath = configProperties.getProperty(P2Constants.OSGI_LAUNCHER_PATH,null);
		if(propertyLauncherPath == null)
			return null;
		return new File(propertyLauncherPath);
	}
	
	
	/**
	 * Acts only on macosx, and only when the recorded launcher path still exists. Entries inside
	 * the path are deleted one by one, then empty directories are pruned starting two levels above
	 * it.
	 */
	private void removeMacosxLauncherAppDir() {
		if(! ("macosx".equals( Platform.getOS()))) { //$NON-NLS-1$
			return;				
		}
		
		if(launcherPath == null || !(launcherPath.exists()))
			return;	
		
		// first iterate the directory and delete files one by one. 
		for(File f: launcherPath.listFiles()) {
			FileUtil.delete(f);
		}
		
		// then remove the directories that are left empty
		File applicationsFolder = launcherPath.getParentFile().getParentFile();
		FileUtil.removeEmptyDirs(applicationsFolder, true, new String[0]);
	}

	
	/**
	 * Key format id_version, used for the additions and removals maps.
	 */
	private String getVersionedUnitId(IInstallableUnit unit) {
		return new StringBuilder(unit.getId())
			.append('_').append(unit.getVersion().toString()).toString();
	}

	/**
	 * Like getVersionedUnitId, but first strips the feature group suffix from the id when present.
	 * It names the patch in the missing-patch error.
	 */
	private String getFeatureVersionedUnitId(IInstallableUnit unit) {
		String featureId = unit.getId();
		if (featureId.endsWith(P2Constants.FEATURE_GROUP_SUFFIX)) {
			int suffixCount = P2Constants.FEATURE_GROUP_SUFFIX.length();
			featureId = featureId.substring(0, featureId.length() - suffixCount);
		}
		return new StringBuilder(featureId)
			.append('_').append(unit.getVersion().toString()).toString();
	}

	
	/**
	 * Writes an artifacts file for the agent cache, drops the engine's p2 index for it and adds
	 * the cache URI to the profile's cache extensions through one director provision. It returns
	 * OK without provisioning when the URI is already listed or the cache is the install directory
	 * itself; cacheWasAdded then stays false, so perform does not roll anything back.
	 */
	private IStatus addCache(IProgressMonitor monitor) {
		File cicCache = new File(context.getLocation("cacheLocation")); //$NON-NLS-1$
		String uri = cicCache.toURI().toString();
		P2ArtifactsXmlWriter writer = new P2ArtifactsXmlWriter(cicCache, p2Services);
		IStatus status = writer.store(true, monitor);
		if (StatusUtil.isErrorOrCancel(status)) {
			return status;
		}
		
		P2Engine.getInstance().removeP2Index(cicCache);
		
		IProfile profile;
		try {
			profile = getOrCreateProfile();
		} catch (ProvisionException e) {
			return new Status(IStatus.ERROR, Activator.getPluginId(), e.getMessage(), e);
		}
		
		String extensions = profile.getProperty(P2Constants.CACHE_EXTENSIONS);
		// A missing or blank property starts from an empty list.
		if (extensions == null || extensions.trim().length() == 0) {
			extensions = "";
		}

		Set set = Util.toOrderedSet(extensions, P2Constants.CACHE_EXTENSIONS_DELIM);
		if (set.contains(uri)) { 
			return Status.OK_STATUS;
		}

		String installLocation = context.getInstallLocation();
		File installDir = new File(installLocation);
		if (FileUtil.filesAreSame(cicCache, installDir)) {
			return Status.OK_STATUS;
		}

		// Copied into a LinkedHashSet, so existing entries keep their order and the new URI goes
		// last.
		set = new LinkedHashSet(set);
		set.add(uri);
		extensions = Util.toString(set, P2Constants.CACHE_EXTENSIONS_DELIM);
		ProfileChangeRequest request = new ProfileChangeRequest(profile);
		request.setProfileProperty(P2Constants.CACHE_EXTENSIONS, extensions);
		
		// If p2's own cache property points at the agent cache, the same request redirects it to
		// the install location.
		String p2Cache = profile.getProperty(IProfile.PROP_CACHE);
		if (FileUtil.filesAreSame(cicCache, new File(p2Cache))) {
			request.setProfileProperty(IProfile.PROP_CACHE, installLocation);
		}

		status = p2Services.getDirector().provision(request, null, null);
		if (!StatusUtil.isErrorOrCancel(status)) {
			cacheWasAdded = true;
		}
		return status;		
	}


	/**
	 * Removes the cache URI from the extensions list with one director provision. It returns OK
	 * without provisioning when the list is empty or lacks the URI. On success it clears
	 * cacheWasAdded, so the rollback in perform does not run again.
	 */
	private IStatus removeCache() {
		File cicCache = new File(context.getLocation("cacheLocation")); //$NON-NLS-1$
		String uri = cicCache.toURI().toString();

		IProfile profile = getProfile();
		String extensions = profile.getProperty(P2Constants.CACHE_EXTENSIONS);
		if (extensions == null || extensions.trim().length() == 0) {
			return Status.OK_STATUS;
		}
		
		Set set = Util.toOrderedSet(extensions, P2Constants.CACHE_EXTENSIONS_DELIM);
		if (!set.contains(uri)) { 
			return Status.OK_STATUS;
		}
		
		set = new LinkedHashSet(set);
		set.remove(uri);
		extensions = Util.toString(set, P2Constants.CACHE_EXTENSIONS_DELIM);
		
		ProfileChangeRequest request = new ProfileChangeRequest(profile);
		request.setProfileProperty(P2Constants.CACHE_EXTENSIONS, extensions);
		IStatus status = p2Services.getDirector().provision(request, null, null);
		if (!StatusUtil.isErrorOrCancel(status)) {
			cacheWasAdded = false;
		}
		return status;		
	}
	
	/**
	 * Builds a throwaway unit that is passed to FragmentQuery as the selection context. Its
	 * properties are the profile's properties plus each trimmed key=value of the comma-separated
	 * environments string as a separate entry; for example, osgi.os=linux,osgi.ws=gtk adds osgi.os
	 * and osgi.ws properties.
	 */
	private IInstallableUnit createSelectionContext(IProfile p) {
		Map properties = p.getProperties();
		Map map = new HashMap(properties);
		String environments = (String) properties.get(IProfile.PROP_ENVIRONMENTS);
		if (environments != null) {
			StringTokenizer tokenizer = new StringTokenizer(environments, ","); //$NON-NLS-1$
			while (tokenizer.hasMoreElements()) {
				String entry = tokenizer.nextToken();
				int i = entry.indexOf('=');
				String key = entry.substring(0, i).trim();
				String value = entry.substring(i + 1).trim();
				map.put(key, value);
			}
		}
		
		MetadataFactory.InstallableUnitDescription description = new MetadataFactory.InstallableUnitDescription();
		description.setId("com.ibm.cic.agent.core.p2.context.iu"); //$NON-NLS-1$
		for (Iterator iterator = map.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry entry = (Map.Entry) iterator.next();
			String key = (String) entry.getKey();
			String value = (String) entry.getValue();
			description.setProperty(key, value);
		}
		return MetadataFactory.createInstallableUnit(description);
	}

	/**
	 * Compares the given directory with the context's install location through
	 * FileUtil.filesAreSame.
	 */
	public boolean isInstallLocation(File dir) {
		String installLocation = context.getInstallLocation();
		File installDir = new File(installLocation);
		return FileUtil.filesAreSame(dir, installDir);
	}
	
	/**
	 * Example: ws gtk, os linux and arch x86_64 give
	 * org.eclipse.equinox.launcher.gtk.linux.x86_64, the id getInstallData compares reference ids
	 * against.
	 */
	private String getLauncherLibraryPluginId() {
		Profile profile = context.getEnclosingProfile();
		return "org.eclipse.equinox.launcher." + Utils.getWS(profile)  //$NON-NLS-1$
			+ '.' + Utils.getOS(profile) + '.' + Utils.getOSArch(profile);
	}

	/**
	 * Copies the launcher startup and library plugins from the cache's plugins directory into the
	 * install's, after deleting older installed copies, and then writes an artifacts file for the
	 * install location. It does nothing for an existing Eclipse profile, or when the cache and the
	 * install location are the same directory. The statuses of both copies and the artifact write
	 * are combined into one multi-status.
	 */
	private IStatus installLauncherPlugins(IProgressMonitor monitor) {
		if (context.getEnclosingProfile().isExistingEclipseProfile()) {
			monitor.done();
			return Status.OK_STATUS;
		}
		File cacheLocation = new File(context.getLocation("cacheLocation")); //$NON-NLS-1$
		File installLocation = new File(context.getInstallLocation());
		if (FileUtil.filesAreSame(cacheLocation, installLocation)) {
			monitor.done();
			return Status.OK_STATUS;
		}

		SplitProgressMonitor spm = new SplitProgressMonitor(monitor, 2);
		// Called for its side effect of setting launcherStartupPlugin and launcherLibraryPlugin.
		getInstallData(spm.next());
		
		File installedPluginsDir = new File(installLocation, P2Constants.PLUGINS_DIR_NAME);
		File cachedPluginsDir = new File(cacheLocation, P2Constants.PLUGINS_DIR_NAME);
		
		// Old copies are removed even when the new content has no launcher reference, in which
		// case nothing is copied back.
		uninstallOldLauncherPlugin(installedPluginsDir, LAUNCHER_PLUGIN_ID);
		uninstallOldLauncherPlugin(installedPluginsDir, getLauncherLibraryPluginId());

		CicMultiStatus result = Statuses.OK.getMultiStatus();
		result.add(installNewLauncherPlugin(cachedPluginsDir, installedPluginsDir, launcherStartupPlugin));
		result.add(installNewLauncherPlugin(cachedPluginsDir, installedPluginsDir, launcherLibraryPlugin));

		P2ArtifactsXmlWriter writer = new P2ArtifactsXmlWriter(installLocation, p2Services);
		result.add(writer.store(false, spm.next()));
		spm.done();
		monitor.done();
				
		return result;
	}

	private void uninstallOldLauncherPlugin(File installedPluginsDir, String launcherPlugin) {
		// The underscore stops the startup plugin's prefix from matching the library plugin, whose
		// id continues with a dot instead.
		final String prefix = launcherPlugin + '_';
		File[] files = installedPluginsDir.listFiles(new FileFilter(){
			public boolean accept(File file) {
				return file.getName().startsWith(prefix);
			}});
		if (files != null) {
			for (File file : files) {
				FileUtil.rm_r(file, true);
			}
			// Runs only when the directory could be listed, and prunes the plugins directory if it
			// was left empty.
			FileUtil.deleteEmptyDirsLogIOE(installedPluginsDir);
		}
	}

	/**
	 * Copies id_version as a directory when the cache has one, otherwise id_version with the jar
	 * extension as a file. If neither exists, it returns OK without copying; I/O failures become
	 * an error status.
	 */
	private IStatus installNewLauncherPlugin(File cachedPluginsDir, File installedPluginsDir, IP2ReferenceData launcherPlugin) {
		if (launcherPlugin == null) {
			return Status.OK_STATUS;
		}
		String name = launcherPlugin.getId() + '_' + launcherPlugin.getVersionStr();
		// try directory
		File src = new File(cachedPluginsDir, name);
		if (src.isDirectory()) {
			try {
				File dest = new File(installedPluginsDir, name);
				FileUtil.copyDir(src, dest, null);
			} catch (IOException e) {
				return Statuses.ERROR.get(e, e.getMessage(), new Object[0]);
			}
		} else {
			String jarExt = CicConstants.getJarFileDotExt();
			src = new File(cachedPluginsDir, name + jarExt);
			if (src.isFile()) {
				try {
					File dest = new File(installedPluginsDir, name + jarExt);
					// The plugins directory may have been deleted as empty by
					// uninstallOldLauncherPlugin, so it is recreated before the file copy.
					installedPluginsDir.mkdirs();
					FileUtil.copyFile(src, dest);
				} catch (IOException e) {
					return Statuses.ERROR.get(e, e.getMessage(), new Object[0]);
				}
			}
		}
				
		return Status.OK_STATUS;
	}
	
	/**
	 * Passes every unit of the plan's resulting profile, the final-uninstall flag and the install,
	 * configuration and cache locations to P2PlatformXmlFixup. It needs a plan from computePlan.
	 */
	private IStatus fixupPlatformXml(IProgressMonitor monitor) {
		File cacheLocation = new File(context.getLocation("cacheLocation")); //$NON-NLS-1$
		File configLocation = new File(context.getLocation("configLocation")); //$NON-NLS-1$
		File installLocation = new File(context.getInstallLocation());
		
		IQueryResult<IInstallableUnit> result = plan.getProfile().query(QueryUtil.ALL_UNITS, monitor);
		IInstallableUnit[] units = result.toArray(IInstallableUnit.class);
		
		P2PlatformXmlFixup fixup = new P2PlatformXmlFixup(installLocation, configLocation, cacheLocation, units, isFinalUninstall());
		return fixup.perform();
	}
	
	/**
	 * Builds an error multi-status with one child for each added patch whose life-cycle
	 * requirement names a feature group that the qualification history, just updated, does not
	 * mark as installed. It returns OK when no child was added.
	 */
	private IStatus checkPatches(P2EclipseQualificationHistory qualificationHistory, IProgressMonitor monitor) {
		CicMultiStatus patchStatus = Statuses.ERROR.getMultiStatus(Messages.P2EngineOperation_patchesRequired, new Object[0]); 
		IQueryResult addPatchQuery = plan.getAdditions().query(QueryUtil.createIUPatchQuery(), monitor);
		IInstallableUnit[] addedPatch = (IInstallableUnit[]) addPatchQuery.toArray(IInstallableUnit.class);
		for (IInstallableUnit element : addedPatch) {
			// unresolved() gives the unit before resolution, and the instanceof check guards the
			// cast to the patch type.
			IInstallableUnit iuToAdd = element.unresolved();
			if (iuToAdd instanceof IInstallableUnitPatch) {
				IInstallableUnitPatch patchIuToAdd = (IInstallableUnitPatch) iuToAdd;
				
				IRequirement lifeCycle = patchIuToAdd.getLifeCycle();
				if (lifeCycle instanceof IRequiredCapability) {
					IRequiredCapability capability = (IRequiredCapability) lifeCycle;
					String patchedFeatureGroupId = capability.getName();						
					if (!qualificationHistory.isInstalled(patchedFeatureGroupId)) {
						patchStatus.add(Statuses.ERROR.get(Messages.P2EngineOperation_missingPatch, new Object[] {getFeatureVersionedUnitId(iuToAdd)}));							
					}
				} 				
			}
		}
		return patchStatus.hasChildren() ? patchStatus : Status.OK_STATUS;
	}
	
}
