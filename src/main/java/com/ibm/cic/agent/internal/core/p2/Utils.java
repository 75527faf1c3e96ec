/*
 * Static helpers that connect the installer's unit and profile model to p2 metadata. Installer
 * units are turned into p2 references, and each reference's id and version string locate one p2
 * unit by exact version. A force-install setting and a tolerance flag then decide whether a unit
 * gets an extra requirement, and which version range that requirement uses. Other helpers resolve
 * a profile's OS, windowing system and architecture with fallbacks, clear the known metadata
 * repositories, and read a properties file into an IStatus instead of throwing.
 */
package com.ibm.cic.agent.internal.core.p2;

import com.ibm.cic.agent.core.BitModeUtils;
import com.ibm.cic.agent.core.api.IProfile;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.adapterdata.IAdapterData;
import com.ibm.cic.common.core.model.utils.SupportedPlatforms;
import com.ibm.cic.common.eclipseAdapterData.EclipseAdapterData;
import com.ibm.cic.common.eclipseAdapterData.EclipseBundleData;
import com.ibm.cic.common.eclipseAdapterData.EclipseFeatureData;
import com.ibm.cic.common.eclipseAdapterData.IEclipseData;
import com.ibm.cic.common.logging.Logger;
import com.ibm.cic.common.p2EclipseAdapterData.IP2EclipseAdapterData;
import com.ibm.cic.common.p2EclipseAdapterData.IP2ReferenceData;
import com.ibm.cic.common.p2EclipseAdapterData.P2ReferenceData;
import com.ibm.cic.p2.model.CicP2Model;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.metadata.IRequiredCapability;
import org.eclipse.equinox.p2.metadata.IProvidedCapability;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;

public class Utils {

	/**
	 * Returns null for any unit whose adapter id is not "p2Eclipse". Classic Eclipse adapter data
	 * yields at most one reference through the private overload. Any other adapter data is cast to
	 * IP2EclipseAdapterData without a check, so it must implement that interface.
	 */
	public static List<IP2ReferenceData> getP2ReferencesList(IInstallableUnit unit) {
        String adapterId = unit.getAdapterId();
        // The adapter id must not be null, because equals is called on it.
        if (! adapterId.equals("p2Eclipse")) { //$NON-NLS-1$
            return null;
        }
        IAdapterData adapterData = unit.getAdapterData();
        List references;
        if (adapterData instanceof EclipseAdapterData) {
            EclipseAdapterData data = (EclipseAdapterData) adapterData;
            references = getP2ReferencesList(data);
        } else {
            IP2EclipseAdapterData data = (IP2EclipseAdapterData) adapterData;
            references = data.getP2ReferencesList();
        }
		return references;
	}
	
    /**
     * Uses the profile's OS only when it names a single value. When it is unset, a comma list or
     * "*", the running platform's OS is used instead.
     */
    public static String getOS(IProfile profile) {
        String os = getData(profile.getOS());
        if (os == null) {
            os = Platform.getOS();
        }
        return os;
    }

    /**
     * The fallback derives a legacy windowing system from the resolved OS and architecture, and
     * those values may themselves be fallbacks.
     */
    public static String getWS(IProfile profile) {
        String ws = getData(profile.getWS());
        if (ws == null) {
            ws = SupportedPlatforms.getInstance().getLegacyWs(getOS(profile), getOSArch(profile));
        }
        return ws;
    }

    /**
     * When the profile has no single architecture, the 32-bit architecture from BitModeUtils is
     * used.
     */
    public static String getOSArch(IProfile profile) {
        String arch = getData(profile.getArch());
        if (arch == null) {
            return BitModeUtils.get32bitArch();
        }
        return arch;
    }

    /**
     * Returns null for any value that is not one concrete setting, so each caller falls back to
     * its own default. For example, "win32,linux" gives null, "*" gives null and "linux" gives
     * "linux"; null passes through as null.
     */
    private static String getData(String data) {
        if (data != null && (data.indexOf(',') >= 0 || data.equals("*"))) { //$NON-NLS-1$
            return null;
        }
        return data;
    }
    

	
    /**
     * Walks the data elements in iteration order and returns a one-element list for the first
     * feature or bundle found. Elements of other types are skipped, and an empty list is returned
     * when none match.
     */
    private static List getP2ReferencesList(EclipseAdapterData data) {
        Collection dataElements = data.getDataElements();
        for (Iterator iter = dataElements.iterator(); iter.hasNext();) {
        	P2ReferenceData reference = null;
        	
            IEclipseData elem = (IEclipseData) iter.next();
            if (elem instanceof EclipseFeatureData) {
            	EclipseFeatureData feature = (EclipseFeatureData)elem;
            	
            	reference = new P2ReferenceData(getFeatureId(feature), feature.getVersion().toString());
            	// A feature reference is forced, so determineInstallRequirement gives it a version
            	// requirement. A bundle reference is marked NO, so it gets none.
            	reference.setForceInstall(IP2ReferenceData.ForceInstall.YES);
            } else if (elem instanceof EclipseBundleData) {
            	EclipseBundleData bundle = (EclipseBundleData)elem;
            	
            	reference = new P2ReferenceData(bundle.getId(), bundle.getVersion().toString());
            	reference.setForceInstall(IP2ReferenceData.ForceInstall.NO);
			}
            if (reference != null) {
                // Returns at the first match, so any later features or bundles in the same data
                // are ignored.
                return Collections.singletonList(reference);
            }
        }
        return Collections.EMPTY_LIST;
    }
	
    /**
     * Appends the feature-group suffix, which is the same suffix isFeatureUnit tests for.
     */
    private static String getFeatureId(EclipseFeatureData feature) {
        return feature.getId() + P2Constants.FEATURE_GROUP_SUFFIX;
    }

	/**
	 * Looks up a unit whose version equals the given one exactly. Both bounds of the range are
	 * that version and both are inclusive. If several units match, the first one the iterator
	 * returns is used. An empty result returns null and is logged only when a logger is given.
	 */
	public static org.eclipse.equinox.p2.metadata.IInstallableUnit findP2Unit(Logger log, IQueryable<org.eclipse.equinox.p2.metadata.IInstallableUnit> metadata, String id, Version version) {
		VersionRange range = new VersionRange(version, true, version, true);
		IQuery query = QueryUtil.createIUQuery(id, range);
		// No progress monitor is passed.
		IQueryResult queryResult = metadata.query(query, null);
		if (queryResult.isEmpty()) {
			if (log != null) {
				log.error(Messages.P2EngineOperation_p2UnitNotFound, new Object[] { id, version.toString() });
			}
			return null;
		}
		return (org.eclipse.equinox.p2.metadata.IInstallableUnit)queryResult.iterator().next();
	}
	
	
	/**
	 * Parses the reference's version string and delegates to the exact-version lookup above.
	 */
	public static org.eclipse.equinox.p2.metadata.IInstallableUnit findP2Unit(Logger log, IQueryable<org.eclipse.equinox.p2.metadata.IInstallableUnit> metadata, IP2ReferenceData ref) {
		Version version = Version.parseVersion(ref.getVersionStr());
		return findP2Unit(log, metadata, ref.getId(), version);
	}


	/**
	 * A unit counts as a bundle if any of its provided capabilities is in the bundle namespace. A
	 * unit with no capabilities is not a bundle.
	 */
	public static boolean isBundleUnit(org.eclipse.equinox.p2.metadata.IInstallableUnit unit)
	{
		for (Iterator iterator = unit.getProvidedCapabilities().iterator(); iterator.hasNext();) {
			IProvidedCapability capability = (IProvidedCapability) iterator.next();
			if (capability.getNamespace().equals(P2Constants.NAMESPACE_BUNDLE_ID)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The check looks only at the id's feature-group suffix.
	 */
	public static boolean isFeatureUnit(org.eclipse.equinox.p2.metadata.IInstallableUnit p2unit) {
        return p2unit.getId().endsWith(P2Constants.FEATURE_GROUP_SUFFIX);
	}
    
    /**
     * Determine the extra installation requirement on the given IU, based on install
     * requirement tolerances.
     */
    public static IRequiredCapability determineInstallRequirement(IP2ReferenceData.ForceInstall forceInstall, org.eclipse.equinox.p2.metadata.IInstallableUnit unit, org.osgi.framework.Version osgiVersion, boolean useTightTolerance) {
        // These asserts run only when assertions are enabled; otherwise null arguments reach the
        // code below.
        assert forceInstall != null;
        assert unit != null;
        assert osgiVersion != null;
        
        VersionRange range = null;

        // YES always forces a range, and NO never does. DEFAULT forces a range for everything
        // except units that provide a bundle capability. A null range means no extra requirement
        // is returned.
        switch (forceInstall) {
            case YES:
                range = forceInstallRequirementRange(unit, osgiVersion, useTightTolerance);
                break;
            case NO:
                range = null;  // installable unit is installed as a version change candidate
                break;
            case DEFAULT:
                if (isBundleUnit(unit)) {
                    // bundles are installed as version change candidates
                    range = null;
                } else {
                    range = forceInstallRequirementRange(unit, osgiVersion, useTightTolerance);
                }
                break;
            default:
                assert false;
                break;
        }
        IRequiredCapability installReq = null;
        if (range != null) {
            installReq = createRequiredCapability(unit.getId(), range);
        }
        return installReq;
    }

    /**
     * Features and non-features get different ranges, and the choice depends on the id suffix.
     * Both branches convert the OSGi version to a p2 version before building the range.
     */
    private static VersionRange forceInstallRequirementRange(org.eclipse.equinox.p2.metadata.IInstallableUnit unit, org.osgi.framework.Version osgiVersion, boolean useTightTolerance) {
        VersionRange range;
        if (Utils.isFeatureUnit(unit)) {
            range = forceInstallFeatureGroupRequirementRange(osgiVersion, useTightTolerance);
        } else {
            range = forceInstallNonFeatureRequirementRange(osgiVersion, useTightTolerance);
        }
        return range;
    }    

    private static VersionRange forceInstallFeatureGroupRequirementRange(org.osgi.framework.Version osgiVersion, boolean useTightTolerance) {
        VersionRange range;
        if (useTightTolerance) {
            // only features: require exactly the staged version
            range = P2EngineOperation.createExactTolerance(CicP2Model.fromOSGiVersion(osgiVersion));
        } else {
            // if not using tight tolerences, allow any IU with the same id as 
            // our feature but a compatible version.
            range = P2EngineOperation.createCompatibleTolerance(CicP2Model.fromOSGiVersion(osgiVersion));
        }
        return range;
    }

    private static VersionRange forceInstallNonFeatureRequirementRange(org.osgi.framework.Version osgiVersion, boolean useTightTolerance) {
        VersionRange range;
        if (useTightTolerance) {
            // bundles (non-features): require an equivalent version
            range = P2EngineOperation.createEquivalentTolerance(CicP2Model.fromOSGiVersion(osgiVersion));
        } else {
            // if not using tight tolerances, all IU versions
            // are allowed
            range = VersionRange.emptyRange;
        }
        // The range is not null, so the caller still creates a requirement on this unit's id; only
        // its version is left open. In contrast, ForceInstall.NO creates no requirement at all.
        return range;
    }

    /**
     * The requirement is on the installable-unit id namespace and has no filter. With min and max
     * both 1, exactly one unit with that id and range must be present. The result is cast to the
     * internal IRequiredCapability type.
     */
    private static IRequiredCapability createRequiredCapability(String id, VersionRange tolerance) {
		return (IRequiredCapability)MetadataFactory.createRequirement(org.eclipse.equinox.p2.metadata.IInstallableUnit.NAMESPACE_IU_ID, id, tolerance, null, 1, 1, true);
    }

	/**
	 * Removes every repository the manager knows, enabled or not. It loops over the array returned
	 * beforehand, not over the manager's live state.
	 */
	public static void removeAllRepositories(IMetadataRepositoryManager repoMgr) {
		URI[] repos = repoMgr.getKnownRepositories(IMetadataRepositoryManager.REPOSITORIES_ALL);
		for (URI repo : repos) {
			repoMgr.removeRepository(repo);
		}
	}

	/**
	 * Loads entries into the caller's Properties object and reports the outcome as a status
	 * instead of throwing. A missing file and other read failures become error statuses that carry
	 * the cause.
	 */
	public static IStatus readPropertiesFile(File propertiesFile, Properties properties) {
		BufferedInputStream inputStream = null;

		try {
			inputStream = new BufferedInputStream(new FileInputStream(propertiesFile));
			properties.load(inputStream);
		}
		catch (FileNotFoundException fnfe) {
			String msg = Messages.bind(Messages.P2EngineOperation_fileNotFound, propertiesFile);
			return new Status(IStatus.ERROR, Activator.getPluginId(), msg, fnfe);
		}
		catch (IOException ioe) {
			String msg = Messages.bind(Messages.P2EngineOperation_errorReadingFile, propertiesFile);
			return new Status(IStatus.ERROR, Activator.getPluginId(), msg, ioe);
		}
		finally {
			// The stream is null if opening the file failed. A failure while closing is ignored,
			// so it does not replace the status already chosen.
			if (inputStream != null) {
				try {
					inputStream.close();
				}
				catch (IOException e) {
					// ignore
				}
			}
		}

		// Reached only when loading succeeded.
		return Status.OK_STATUS;
	}

}
