/*
 * Works out where the p2 data area is and which p2 profile id to use for one install context, all
 * at construction time. When both local properties are set, they win. Otherwise a context that is
 * not an existing Eclipse gets a default directory and its own unique id. An existing Eclipse is
 * read from its config.ini instead: the file is loaded first, then the data area and the profile
 * id are read from it. Any error or cancel status stops these steps and is thrown as a
 * CoreException, so a constructed object always has both values.
 */
package com.ibm.cic.agent.internal.core.p2;

import com.ibm.cic.agent.core.InstallContext;
import com.ibm.cic.common.core.preferences.CicCommonSettings;
import com.ibm.cic.common.core.utils.StatusUtil;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Retrieves the p2 data area and p2 profile id for a CIC install context,
 * either from the P2_DATA_AREA and P2_PROFILE_ID local properties or from the
 * eclipse.p2.data.area and eclipse.p2.profile properties in the config.ini.
 * 
 */
public class P2Configuration {
    /**
     * configDir, configIni and configProperties are set only on the config.ini path and stay null
     * for the other two paths.
     */
    private final InstallContext context;
    private File p2DataArea;
    private String p2ProfileId;
    private File configDir;
    private File configIni;
    private Properties configProperties;

    /**
     * initialize returns OK unless a step reported an error or cancel. A warning from reading the
     * file is passed over and still ends in OK, so only errors and cancels throw here.
     */
    public P2Configuration(InstallContext context) throws CoreException {
        this.context = context;
        IStatus status = initialize();
        if (!status.isOK())
            throw new CoreException(status);
    }
    
	public File getP2DataArea() {
		return p2DataArea;
	}
	public String getP2ProfileId() {
		return p2ProfileId;
	}
	
    /**
     * Determine the p2 profile and data area from the local properties or,
     * for an existing Eclipse, from the config.ini.
     */
    private IStatus initialize() {
        String p2DataAreaValue = context.getLocalProperty(P2Constants.P2_DATA_AREA);
        String p2ProfileIdValue = context.getLocalProperty(P2Constants.P2_PROFILE_ID);

        // Both properties must be present; when only one is set, it is ignored and the value comes
        // from the default or config.ini path.
        if (p2DataAreaValue != null && p2ProfileIdValue != null) {
            p2DataArea = new File(p2DataAreaValue);
            p2ProfileId = p2ProfileIdValue;
            return Status.OK_STATUS;
        }
        
        // Without an existing Eclipse the defaults are used
        if (!context.getEnclosingProfile().isExistingEclipseProfile())
            return determineDefaultP2DataAreaAndP2Profile();

        // This step must come first, because the next two steps read configProperties and
        // configIni, and determineP2DataArea also uses configDir.
        IStatus status = loadConfigurationProperties();
        if (StatusUtil.isErrorOrCancel(status))
            return status;

        status = determineP2DataArea();
        if (StatusUtil.isErrorOrCancel(status))
            return status;

        status = determineP2Profile();
        if (StatusUtil.isErrorOrCancel(status))
            return status;

        
        return Status.OK_STATUS;
    }

    /**
     * Uses a p2 directory in the application data location or in the install
     * location, and the unique id of the context as the profile id.
     */
    private IStatus determineDefaultP2DataAreaAndP2Profile() {
        // Whether the P2_PROFILE_VERSION property is present, not its value, decides between the
        // application data location and the install location.
        if (context.getLocalProperty(P2Constants.P2_PROFILE_VERSION) != null) {
            String appDataLocation = CicCommonSettings.getApplicationDataLocation();
            p2DataArea = new File(appDataLocation, P2Constants.DEFAULT_ECLIPSE_P2_DATA_AREA_DIR);
        } else {
            String installLocation = context.getInstallLocation();
            p2DataArea = new File(installLocation, P2Constants.DEFAULT_ECLIPSE_P2_DATA_AREA_DIR);
        }

        p2ProfileId = context.getUniqueId();
        return Status.OK_STATUS;
    }

    private IStatus loadConfigurationProperties() {
        String configLocation = context.getLocation("configLocation"); //$NON-NLS-1$
            configDir = new File(configLocation);
            configIni = new File(configDir, P2Constants.CONFIG_INI);
            configProperties = new Properties();

        // The status from Utils.readPropertiesFile is passed up unchanged so that initialize can
        // stop on error or cancel.
        return Utils.readPropertiesFile(configIni, configProperties);
    }
    private IStatus determineP2DataArea() {
        String p2DataAreaProp = configProperties.getProperty(P2Constants.ECLIPSE_P2_DATA_AREA);
        if (p2DataAreaProp == null) {
            String msg = Messages.bind(Messages.P2EngineOperation_propertyNotFound, P2Constants.ECLIPSE_P2_DATA_AREA, configIni);
            return new Status(IStatus.ERROR, Activator.getPluginId(), msg);
        }
        // The leading config-dir variable is swapped for the real path. For example, the variable
        // followed by /../p2 with configDir /opt/eclipse/configuration becomes
        // /opt/eclipse/configuration/../p2, which getCanonicalFile below turns into
        // /opt/eclipse/p2.
        if (p2DataAreaProp.startsWith(P2Constants.CONFIG_DIR_VAR)) {
            p2DataAreaProp = configDir + p2DataAreaProp.substring(P2Constants.CONFIG_DIR_VAR.length());
        }

        File dir = new File(p2DataAreaProp);
        if (dir.isDirectory()) {
            try {
                p2DataArea = dir.getCanonicalFile();
            } catch (IOException e) {
                p2DataArea = dir;
            }
            return Status.OK_STATUS;
        }
        // This is reached when the path does not exist or names a plain file.
        String msg = Messages.bind(Messages.P2EngineOperation_dirNotFound, dir);
        return new Status(IStatus.ERROR, Activator.getPluginId(), msg);
    }

    private IStatus determineP2Profile() {
        // The field is assigned before the null check; on the error path the constructor throws,
        // so the null value is never seen.
        p2ProfileId = configProperties.getProperty(P2Constants.ECLIPSE_P2_PROFILE);
        if (p2ProfileId == null) {
            String msg = Messages.bind(Messages.P2EngineOperation_propertyNotFound, P2Constants.ECLIPSE_P2_PROFILE, configIni);
            return new Status(IStatus.ERROR, Activator.getPluginId(), msg);
        }

        return Status.OK_STATUS;
    }    
}
