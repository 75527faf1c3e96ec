// Stand-in for the installer agent that calls this p2 layer: it starts the OSGi framework with
// Atomos, runs one command on the files a user writes (README: "The host"), prints its result and
// stops the framework.
package com.ibm.cic.agent.core.host;

import com.ibm.cic.agent.core.AgentJob;
import com.ibm.cic.agent.core.IP2Generator;
import com.ibm.cic.agent.core.InstallContext;
import com.ibm.cic.agent.core.InstallContextTree;
import com.ibm.cic.agent.core.InstallTransaction;
import com.ibm.cic.agent.core.Profile;
import com.ibm.cic.agent.internal.core.InstallRegistry;
import com.ibm.cic.agent.internal.core.p2.P2EclipseQualificationOperation;
import com.ibm.cic.agent.internal.core.p2.P2Engine;
import com.ibm.cic.agent.internal.core.p2.P2EngineOperation;
import com.ibm.cic.common.core.model.Fix;
import com.ibm.cic.common.core.model.IFix;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.model.IShareableEntity;
import com.ibm.cic.common.core.model.IShareableUnit;
import com.ibm.cic.common.core.model.Identity;
import com.ibm.cic.common.core.model.IdentityTolerance;
import com.ibm.cic.common.core.model.InstallableUnit;
import com.ibm.cic.common.core.model.InstallableUnitPair;
import com.ibm.cic.common.core.model.Offering;
import com.ibm.cic.common.core.model.OfferingOrFix;
import com.ibm.cic.common.core.model.ShareableEntity;
import com.ibm.cic.common.core.model.ShareableUnit;
import com.ibm.cic.common.core.model.SuFragment;
import com.ibm.cic.common.core.model.expander.ContextState;
import com.ibm.cic.common.core.utils.FileUtil;
import com.ibm.cic.common.core.utils.StatusUtil;
import com.ibm.cic.common.core.utils.Statuses;
import com.ibm.cic.common.p2EclipseAdapterData.IP2ReferenceData;
import com.ibm.cic.common.p2EclipseAdapterData.P2EclipseAdapterData;
import com.ibm.cic.common.p2EclipseAdapterData.P2ReferenceData;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.apache.felix.atomos.Atomos;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.service.resolver.VersionRange;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.Version;
import org.osgi.framework.launch.Framework;

public class P2Host {

	private static final String STATE_FILE = "agent.properties"; //$NON-NLS-1$
	private static final String LOCAL = "local."; //$NON-NLS-1$

	private final File profileFile;
	private final Properties profileProperties;
	private final Properties state;
	private final List<OfferingOrFix> installed = new ArrayList<OfferingOrFix>();
	private final List<OfferingOrFix> given = new ArrayList<OfferingOrFix>();
	private final Map<OfferingOrFix, Properties> descriptions = new HashMap<OfferingOrFix, Properties>();
	private final Profile profile;
	private final InstallContext context;

	/**
	 * Reads the profile, what the agent keeps for it, and the offering and fix folders.
	 */
	public P2Host(File profileFile, List<String> offeringDirs) throws IOException {
		this.profileFile = profileFile.getAbsoluteFile();
		profileProperties = FileUtil.readProperties(this.profileFile);
		File stateFile = getStateFile();
		state = stateFile.isFile() ? FileUtil.readProperties(stateFile) : new Properties();
		for (String dir : list(state.getProperty("installed"))) { //$NON-NLS-1$
			installed.add(readOfferingOrFix(new File(dir)));
		}
		for (String dir : offeringDirs) {
			given.add(readOfferingOrFix(new File(dir).getAbsoluteFile()));
		}
		List<IOffering> offerings = new ArrayList<IOffering>();
		List<IFix> fixes = new ArrayList<IFix>();
		for (OfferingOrFix oof : installed) {
			if (oof instanceof IOffering) {
				offerings.add((IOffering) oof);
			} else {
				fixes.add((IFix) oof);
			}
		}
		String id = profileProperties.getProperty("id"); //$NON-NLS-1$
		profile = new Profile(id, this.profileFile.getParentFile(), Boolean.parseBoolean(profileProperties.getProperty("existingEclipse")), profileProperties, //$NON-NLS-1$
				new InstallRegistry.ProfileInstallRegistry(offerings.toArray(new IOffering[0]), fixes.toArray(new IFix[0])));
		Properties locations = new Properties();
		locations.setProperty("configLocation", getFolder("configuration").getPath()); //$NON-NLS-1$ //$NON-NLS-2$
		locations.setProperty("cacheLocation", getFolder("cache").getPath()); //$NON-NLS-1$ //$NON-NLS-2$
		Properties localProperties = new Properties();
		List<File> created = new ArrayList<File>();
		for (String key : state.stringPropertyNames()) {
			if (key.startsWith(LOCAL)) {
				localProperties.setProperty(key.substring(LOCAL.length()), state.getProperty(key));
			}
		}
		for (String dir : list(state.getProperty("created"))) { //$NON-NLS-1$
			created.add(new File(dir));
		}
		context = new InstallContext(profile, id, getFolder("install").getPath(), locations, localProperties, created); //$NON-NLS-1$
		profile.getInstallContexts().add(context);
	}

	public File getFolder(String name) {
		return new File(profileFile.getParentFile(), profileProperties.getProperty(name)).getAbsoluteFile();
	}

	private File getStateFile() {
		return new File(profileFile.getParentFile(), STATE_FILE);
	}

	/**
	 * Runs install, uninstall, qualify or plan and prints its result.
	 */
	public IStatus run(String command, PrintStream out) throws CoreException, IOException {
		switch (command) {
			case "install": //$NON-NLS-1$
				return change(createJobs(false), out);
			case "uninstall": //$NON-NLS-1$
				return change(createJobs(true), out);
			case "qualify": //$NON-NLS-1$
				AgentJob[] jobs = createJobs(false);
				InstallContextTree tree = new InstallContextTree(createPairs(jobs));
				IStatus status = qualify(jobs, tree);
				out.println(tree.getPairs());
				return status;
			case "plan": //$NON-NLS-1$
				return plan(out);
			default:
				return Statuses.ERROR.get("Unknown command {0}", command); //$NON-NLS-1$
		}
	}

	/**
	 * Installs or uninstalls; on an existing Eclipse the qualification narrows the pairs first.
	 */
	private IStatus change(AgentJob[] jobs, PrintStream out) throws IOException {
		InstallContextTree tree = new InstallContextTree(createPairs(jobs));
		if (!profile.isExistingEclipseProfile()) {
			P2Engine.getInstance().setQualificationHistory(null);
			return perform(jobs, tree.getPairs(), out);
		}
		IStatus status = qualify(jobs, tree);
		return StatusUtil.isErrorOrCancel(status) ? status : perform(jobs, tree.getPairs(), out);
	}

	private IStatus qualify(AgentJob[] jobs, InstallContextTree tree) {
		return new P2EclipseQualificationOperation(jobs, profile, context.getUniqueId(), tree).qualify(new NullProgressMonitor());
	}

	/**
	 * Runs the jobs through P2EngineOperation and, when they succeed, keeps what they changed.
	 */
	private IStatus perform(AgentJob[] jobs, InstallableUnitPair.List pairs, PrintStream out) throws IOException {
		File configDir = getFolder("configuration"); //$NON-NLS-1$
		if (!configDir.isDirectory() && configDir.mkdirs()) {
			state.setProperty("created", join(state.getProperty("created"), configDir.getPath())); //$NON-NLS-1$ //$NON-NLS-2$
		}
		P2EngineOperation operation = new P2EngineOperation(new InstallTransaction(), pairs.getPairs(), context, jobs, false);
		IStatus status;
		try {
			status = operation.perform(new NullProgressMonitor());
		} finally {
			operation.dispose();
		}
		if (StatusUtil.isErrorOrCancel(status)) {
			return status;
		}
		List<OfferingOrFix> result = new ArrayList<OfferingOrFix>(installed);
		for (AgentJob job : jobs) {
			result.removeIf(oof -> oof.getIdentity().equals(job.getOfferingOrFix().getIdentity()));
			if (!job.isUninstall()) {
				result.add((OfferingOrFix) job.getOfferingOrFix());
			}
		}
		String dirs = null;
		for (OfferingOrFix oof : result) {
			dirs = join(dirs, oof.getRepositoryLocation().getPath());
			out.println("installed " + oof); //$NON-NLS-1$
		}
		state.remove("installed"); //$NON-NLS-1$
		if (dirs != null) {
			state.setProperty("installed", dirs); //$NON-NLS-1$
		}
		for (String key : new String[] { "P2_PROFILE_ID", "P2_PROFILE_VERSION", "P2_DATA_AREA" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			String value = context.getLocalProperty(key);
			if (value != null) {
				state.setProperty(LOCAL + key, value);
			}
		}
		FileUtil.writeProperties(getStateFile(), state);
		return status;
	}

	/**
	 * Makes a root generator and one child generator for each context that an offering or fix
	 * names; each adds its offerings and fixes and prints its plan.
	 */
	private IStatus plan(PrintStream out) throws CoreException {
		Map<String, ContextState> states = createContextStates();
		IP2Generator.Factory factory = P2Engine.getInstance().getP2GeneratorFactory();
		IP2Generator root = factory.create(null, profile, states.get(null));
		List<IP2Generator> children = new ArrayList<IP2Generator>();
		try {
			for (Map.Entry<String, ContextState> entry : states.entrySet()) {
				IP2Generator generator = root;
				if (entry.getKey() != null) {
					generator = factory.create(root, profile, entry.getValue());
					children.add(generator);
					out.println(entry.getKey() + ':');
				}
				for (OfferingOrFix oof : given) {
					if (Objects.equals(entry.getKey(), descriptions.get(oof).getProperty(CONTEXT))) {
						if (oof instanceof IOffering) {
							generator.addOffering((IOffering) oof, new NullProgressMonitor());
						} else {
							generator.addFix((IFix) oof, new NullProgressMonitor());
						}
					}
				}
				Collection<IShareableEntity> parentSEs = entry.getKey() == null ? Collections.<IShareableEntity> emptyList() : states.get(null).entities;
				print(generator.getProvisioningPlanMap(parentSEs, new NullProgressMonitor()), out);
			}
		} finally {
			for (IP2Generator child : children) {
				child.cleanup();
			}
			root.cleanup();
		}
		return Status.OK_STATUS;
	}

	private static void print(Map<String, Version> plan, PrintStream out) {
		for (Map.Entry<String, Version> entry : new TreeMap<String, Version>(plan).entrySet()) {
			out.println(entry.getKey() + '=' + entry.getValue());
		}
	}

	private AgentJob[] createJobs(boolean uninstall) {
		AgentJob[] jobs = new AgentJob[given.size()];
		for (int i = 0; i < jobs.length; i++) {
			jobs[i] = new AgentJob(profile, given.get(i), uninstall);
		}
		return jobs;
	}

	/**
	 * Pairs each unit of an installed offering or fix with the unit of the same id that the jobs
	 * install in its place (null when uninstalled), and each newly installed unit with null.
	 */
	private InstallableUnitPair.List createPairs(AgentJob[] jobs) {
		Map<String, IInstallableUnit> from = new LinkedHashMap<String, IInstallableUnit>();
		Map<String, IInstallableUnit> to = new LinkedHashMap<String, IInstallableUnit>();
		for (OfferingOrFix oof : installed) {
			for (IInstallableUnit unit : getUnits(oof)) {
				from.put(unit.getIdentity().getId(), unit);
				to.put(unit.getIdentity().getId(), unit);
			}
		}
		for (AgentJob job : jobs) {
			OfferingOrFix oof = (OfferingOrFix) job.getOfferingOrFix();
			for (OfferingOrFix old : installed) {
				if (old.getIdentity().equals(oof.getIdentity())) {
					for (IInstallableUnit unit : getUnits(old)) {
						to.remove(unit.getIdentity().getId());
					}
				}
			}
			for (IInstallableUnit unit : job.isUninstall() ? Collections.<IInstallableUnit> emptyList() : getUnits(oof)) {
				to.put(unit.getIdentity().getId(), unit);
			}
		}
		InstallableUnitPair.List pairs = new InstallableUnitPair.List();
		for (Map.Entry<String, IInstallableUnit> entry : from.entrySet()) {
			pairs.add(new InstallableUnitPair(entry.getValue(), to.remove(entry.getKey())));
		}
		for (IInstallableUnit unit : to.values()) {
			pairs.add(new InstallableUnitPair(null, unit));
		}
		return pairs;
	}

	@SuppressWarnings("unchecked")
	private List<IInstallableUnit> getUnits(OfferingOrFix oof) {
		return (List<IInstallableUnit>) descriptions.get(oof).get(UNITS);
	}

	private static final String UNITS = "units"; //$NON-NLS-1$
	private static final String ENTITIES = "entities"; //$NON-NLS-1$
	private static final String CONTEXT = "context"; //$NON-NLS-1$

	/**
	 * The root context holds the entities and fragments of the offerings and fixes that name no
	 * context; each context named gets a child context state.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, ContextState> createContextStates() {
		Map<String, ContextState> states = new LinkedHashMap<String, ContextState>();
		states.put(null, new ContextState(new Identity(profile.getProfileId()), profile.getProfileId(), true));
		for (OfferingOrFix oof : given) {
			Properties description = descriptions.get(oof);
			String name = description.getProperty(CONTEXT);
			ContextState cs = states.computeIfAbsent(name, n -> new ContextState(new Identity(n), profile.getProfileId() + '/' + n, false));
			Set<IInstallableUnit> fragmentUnits = new HashSet<IInstallableUnit>();
			for (String id : list(description.getProperty("fragments"))) { //$NON-NLS-1$
				String key = "fragment." + id; //$NON-NLS-1$
				SuFragment fragment = new SuFragment(id, description.getProperty(key), new VersionRange(description.getProperty(key + ".target"))); //$NON-NLS-1$
				List<IShareableUnit> sus = new ArrayList<IShareableUnit>();
				List<IInstallableUnit> ius = new ArrayList<IInstallableUnit>();
				for (String su : list(description.getProperty(key + ".sus"))) { //$NON-NLS-1$
					sus.add((ShareableUnit) findEntity(description, su));
				}
				for (IInstallableUnit unit : getUnits(oof)) {
					if (list(description.getProperty(key + ".units")).contains(unit.getIdentity().getId())) { //$NON-NLS-1$
						ius.add(unit);
						fragmentUnits.add(unit);
					}
				}
				cs.fragmentMap.put(fragment, sus);
				cs.fragmentIUs.put(fragment, ius);
				cs.suFragments.add(fragment.getIdentity(), fragment);
			}
			for (ShareableEntity se : (List<ShareableEntity>) description.get(ENTITIES)) {
				cs.entities.add(se);
				cs.tolerances.put(se, tolerances(se));
				List<IInstallableUnit> ius = new ArrayList<IInstallableUnit>();
				for (IInstallableUnit unit : getUnits(oof)) {
					if (unit.getParent() == se && !fragmentUnits.contains(unit)) {
						ius.add(unit);
					}
				}
				cs.ius.put(se, ius);
			}
		}
		return states;
	}

	private static Map<com.ibm.cic.common.core.model.IIdentity, VersionRange> tolerances(ShareableEntity se) {
		Map<com.ibm.cic.common.core.model.IIdentity, VersionRange> map = new LinkedHashMap<com.ibm.cic.common.core.model.IIdentity, VersionRange>();
		for (Object child : se.getChildren()) {
			IdentityTolerance included = (IdentityTolerance) child;
			map.put(included.getIdentity(), included.getTolerance());
		}
		return map;
	}

	@SuppressWarnings("unchecked")
	private static ShareableEntity findEntity(Properties description, String id) {
		for (ShareableEntity se : (List<ShareableEntity>) description.get(ENTITIES)) {
			if (se.getIdentity().getId().equals(id)) {
				return se;
			}
		}
		throw new IllegalArgumentException("No entity " + id); //$NON-NLS-1$
	}

	/**
	 * Reads offering.properties of the folder (README: "Offerings and fixes").
	 */
	private OfferingOrFix readOfferingOrFix(File dir) throws IOException {
		Properties p = FileUtil.readProperties(new File(dir, "offering.properties")); //$NON-NLS-1$
		String id = p.getProperty("id"); //$NON-NLS-1$
		String version = p.getProperty("version"); //$NON-NLS-1$
		List<ShareableEntity> entities = new ArrayList<ShareableEntity>();
		for (String se : list(p.getProperty(ENTITIES))) {
			String key = "entity." + se; //$NON-NLS-1$
			ShareableEntity entity = Boolean.parseBoolean(p.getProperty(key + ".su")) ? new ShareableUnit(se, p.getProperty(key)) : new ShareableEntity(se, p.getProperty(key)); //$NON-NLS-1$
			entity.getChildren().addAll(includes(p.getProperty(key + ".includes"))); //$NON-NLS-1$
			copy(p, key + '.', entity.getProperties());
			entities.add(entity);
		}
		p.put(ENTITIES, entities);
		OfferingOrFix oof;
		if (Boolean.parseBoolean(p.getProperty("fix"))) { //$NON-NLS-1$
			Fix fix = new Fix(id, version, dir);
			fix.getChildren().addAll(includes(p.getProperty("includes"))); //$NON-NLS-1$
			fix.getApplicableOfferings().addAll(includes(p.getProperty("applies"))); //$NON-NLS-1$
			oof = fix;
		} else {
			oof = new Offering(id, version, dir, findEntity(p, p.getProperty("assembly"))); //$NON-NLS-1$
		}
		copy(p, "property.", oof.getProperties()); //$NON-NLS-1$
		List<IInstallableUnit> units = new ArrayList<IInstallableUnit>();
		for (String unit : list(p.getProperty(UNITS))) {
			String key = "unit." + unit; //$NON-NLS-1$
			String adapter = p.getProperty(key + ".adapter", "p2Eclipse"); //$NON-NLS-1$ //$NON-NLS-2$
			P2EclipseAdapterData data = new P2EclipseAdapterData();
			for (String ref : list(p.getProperty(key + ".refs"))) { //$NON-NLS-1$
				String[] parts = ref.split("\\s+"); //$NON-NLS-1$
				P2ReferenceData reference = new P2ReferenceData(parts[0], parts[1]);
				if (parts.length > 2) {
					reference.setForceInstall(IP2ReferenceData.ForceInstall.valueOf(parts[2].toUpperCase()));
				}
				data.getP2ReferencesList().add(reference);
			}
			units.add(new InstallableUnit(unit, p.getProperty(key), adapter, "p2Eclipse".equals(adapter) ? data : null, findEntity(p, p.getProperty(key + ".parent")))); //$NON-NLS-1$ //$NON-NLS-2$
		}
		p.put(UNITS, units);
		descriptions.put(oof, p);
		return oof;
	}

	private static void copy(Properties from, String prefix, Properties to) {
		for (String key : from.stringPropertyNames()) {
			if (key.startsWith(prefix)) {
				to.setProperty(key.substring(prefix.length()), from.getProperty(key));
			}
		}
	}

	/**
	 * @return the "id range" items of a ;-separated list
	 */
	private static List<IdentityTolerance> includes(String value) {
		List<IdentityTolerance> result = new ArrayList<IdentityTolerance>();
		for (String item : list(value)) {
			String[] parts = item.split("\\s+", 2); //$NON-NLS-1$
			result.add(new IdentityTolerance(parts[0], new VersionRange(parts[1])));
		}
		return result;
	}

	private static List<String> list(String value) {
		List<String> result = new ArrayList<String>();
		for (String item : value == null ? new String[0] : value.split(";")) { //$NON-NLS-1$
			if (item.trim().length() > 0) {
				result.add(item.trim());
			}
		}
		return result;
	}

	private static String join(String list, String item) {
		return list == null || list.isEmpty() ? item : list + ';' + item;
	}

	/**
	 * Prints the status with its children, indented.
	 */
	public static void print(IStatus status, PrintStream out, String indent) {
		String severity = status.matches(IStatus.ERROR) ? "ERROR " : status.matches(IStatus.WARNING) ? "WARNING " : status.matches(IStatus.CANCEL) ? "CANCEL " : ""; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		out.println(indent + (indent.isEmpty() ? severity : "") + status.getMessage()); //$NON-NLS-1$
		for (IStatus child : status.getChildren()) {
			print(child, out, indent + "  "); //$NON-NLS-1$
		}
	}

	/**
	 * P2Host COMMAND PROFILE [OFFERING-FOLDER...]
	 */
	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: P2Host install|uninstall|qualify|plan PROFILE [OFFERING-FOLDER...]"); //$NON-NLS-1$
			System.exit(2);
		}
		int rc = 1;
		Framework framework = null;
		File storage = Files.createTempDirectory("p2host").toFile(); //$NON-NLS-1$
		try {
			P2Host host = new P2Host(new File(args[1]), java.util.Arrays.asList(args).subList(2, args.length));
			framework = startFramework(storage, host.getFolder("install")); //$NON-NLS-1$
			IStatus status = host.run(args[0], System.out);
			print(status, System.out, ""); //$NON-NLS-1$
			rc = StatusUtil.isErrorOrCancel(status) ? 1 : 0;
		} catch (CoreException e) {
			print(e.getStatus(), System.out, ""); //$NON-NLS-1$
		} catch (IOException e) {
			System.out.println("ERROR " + e); //$NON-NLS-1$
		} finally {
			if (framework != null) {
				stopFramework(framework);
			}
			FileUtil.rm_r(storage, false);
		}
		System.exit(rc);
	}

	/**
	 * Starts a framework that runs every bundle on the class path, this plug-in among them.
	 * 
	 * @param storage the framework's work folder
	 * @param installArea the osgi.install.area, that platform.xml site URLs are relative to
	 */
	public static Framework startFramework(File storage, File installArea) throws Exception {
		Map<String, String> config = new HashMap<String, String>();
		config.put("org.osgi.framework.storage", storage.getAbsolutePath()); //$NON-NLS-1$
		config.put("org.osgi.framework.storage.clean", "onFirstInit"); //$NON-NLS-1$ //$NON-NLS-2$
		config.put("osgi.install.area", installArea.toURI().toString()); //$NON-NLS-1$
		Framework framework = Atomos.newAtomos().newFramework(config);
		try {
			framework.init();
			framework.getBundleContext().addFrameworkListener(event -> {
				if (event.getType() == FrameworkEvent.ERROR) {
					System.err.println("ERROR " + event.getBundle().getSymbolicName() + ": " + event.getThrowable()); //$NON-NLS-1$ //$NON-NLS-2$
				}
			});
			framework.start();
		} catch (Exception e) {
			stopFramework(framework);
			throw e;
		}
		return framework;
	}

	public static void stopFramework(Framework framework) throws Exception {
		framework.stop();
		framework.waitForStop(60000);
	}
}
