/*
 * Updates platform.xml under the configuration location so that the cache location is registered
 * as a site listing the installed bundle plugins, or unregisters it on final uninstall. perform is
 * the single entry point. It resolves the locations to canonical form, reads the file, creates or
 * updates the site with a policy from createPluginsList, marks the site non-updateable and saves.
 * Exceptions become error statuses, and a missing file becomes a warning except on final
 * uninstall.
 */
package com.ibm.cic.agent.internal.core.p2;

import com.ibm.cic.common.core.internal.utils.CicConstants;
import com.ibm.cic.common.core.utils.FileURLUtil;
import com.ibm.cic.common.core.utils.FileUtil;
import com.ibm.cic.common.core.utils.Statuses;
import com.ibm.cic.eclipse.internals.update.configurator.IPlatformConfiguration;
import com.ibm.cic.eclipse.internals.update.configurator.PlatformConfiguration;
import com.ibm.cic.eclipse.internals.update.configurator.SiteEntry;

import java.io.File;
import java.net.URL;
import java.util.Collection;
import java.util.LinkedHashSet;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

public class P2PlatformXmlFixup {

	/**
	 * The three locations are not final because perform replaces them with canonical files, and
	 * createPluginsList relies on that having happened first.
	 */
	private File installLocation;
	private File configLocation;
	private File cacheLocation;
	private final IInstallableUnit[] ius;
	private final boolean isFinalUninstall;

	public P2PlatformXmlFixup(File installLocation, File configLocation, File cacheLocation, IInstallableUnit[] ius, boolean isFinalUninstall) {
		this.installLocation = installLocation;
		this.configLocation = configLocation;
		this.cacheLocation = cacheLocation;
		this.ius = ius;
		this.isFinalUninstall = isFinalUninstall;
	}

	public IStatus perform() {
		try {
			installLocation = installLocation.getCanonicalFile();
			configLocation = configLocation.getCanonicalFile();
			cacheLocation = cacheLocation.getCanonicalFile();
			
			// When the cache is the install location itself, nothing is registered and the file is
			// left untouched.
			if (FileUtil.filesAreSame(installLocation, cacheLocation))
				return Status.OK_STATUS;
			
			File location = new File(configLocation, P2Constants.ORG_ECLIPSE_UPDATE_DIR_NAME + "/" + P2Constants.PLATFORM_XML_NAME);
			location = location.getCanonicalFile();
			// Returning early on final uninstall skips any warning when there is no file to
			// unregister from.
			if (!location.isFile()) {
				if (isFinalUninstall)
					return Status.OK_STATUS;
				else 
					return Statuses.WARNING.get(Messages.P2EngineOperation_fileNotFound, location.getPath());
			}
			IPlatformConfiguration platformXml = new PlatformConfiguration(FileURLUtil.toUnescapedFileURL(location), FileURLUtil.toUnescapedFileURL(installLocation), false, false);
			URL siteUrl = FileURLUtil.toUnescapedFileURL(cacheLocation);
			IPlatformConfiguration.ISiteEntry site = platformXml.findConfiguredSite(siteUrl);
			if (isFinalUninstall) {
				if (site != null)
					platformXml.unconfigureSite(site);
			}
			else {
				IPlatformConfiguration.ISitePolicy policy = platformXml.createSitePolicy(0, createPluginsList());
				// An existing entry for the cache URL gets its policy replaced rather than gaining
				// a second entry.
				if (site == null) {
					site = platformXml.createSiteEntry(siteUrl, policy);
					platformXml.configureSite(site);
				}
				else {
					site.setSitePolicy(policy);
				}
				((SiteEntry)site).setUpdateable(false);
			}
			platformXml.isTransient(false);
			platformXml.save();
		}
		catch (Exception e) {
			// Any exception, including an I/O failure from canonicalization or saving, is turned
			// into an error status carrying the exception, so perform itself does not throw.
			return Statuses.ERROR.get(e, e.toString());
		}
		return Status.OK_STATUS;
	}

	/**
	 * Builds paths relative to the cache location. It keeps units that Utils.isBundleUnit accepts
	 * and, when a qualification history exists, only those it reports installed. A directory form
	 * is preferred over the jar form. For key org.x at 1.2.0 it checks plugins/org.x_1.2.0 first,
	 * yielding "plugins/org.x_1.2.0/", and otherwise checks that name plus jarExt. Artifacts found
	 * in neither form are omitted. The LinkedHashSet keeps first-seen order and drops duplicate
	 * paths.
	 */
	private String[] createPluginsList() {
		LinkedHashSet<String> plugins = new LinkedHashSet<String>(ius.length);
		File pluginsDir = new File(cacheLocation, P2Constants.PLUGINS_DIR_NAME);
		String jarExt = CicConstants.getJarFileDotExt();
		P2EclipseQualificationHistory qualificationHistory = P2Engine.getInstance().getQualificationHistory();
		for (IInstallableUnit iu : ius) {
			if (!Utils.isBundleUnit(iu))
				continue;
			if (qualificationHistory != null && !qualificationHistory.isInstalled(iu))
				continue;
			
			Collection<IArtifactKey> artifacts = iu.getArtifacts();
			for (IArtifactKey key : artifacts) {
				String classifier = key.getClassifier();
				if (!P2Constants.BUNDLE_CLASSIFIER.equals(classifier))
					continue;
				File plugin = new File(pluginsDir, key.getId() + '_' + key.getVersion().toString());
				if (plugin.isDirectory()) {
					plugins.add(P2Constants.PLUGINS_DIR_NAME + "/" + plugin.getName() + '/');
					continue;
				}
				plugin = new File(plugin.getPath() + jarExt); 
				if (plugin.isFile()) {
					plugins.add(P2Constants.PLUGINS_DIR_NAME + "/" + plugin.getName());
				}
			}
		}
		return plugins.toArray(new String[plugins.size()]);
	}

}
