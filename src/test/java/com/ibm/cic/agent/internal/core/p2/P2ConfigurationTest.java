/*
 * Tests how P2Configuration picks the p2 data area and profile id of an install context. The
 * values come from local properties the agent saved, from defaults, or, for an existing Eclipse,
 * from its configuration/config.ini. No framework is needed: context builds a profile with one
 * install context in memory. error catches the CoreException the constructor throws and returns
 * its message.
 */
package com.ibm.cic.agent.internal.core.p2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.cic.agent.core.InstallContext;
import com.ibm.cic.agent.core.Profile;
import com.ibm.cic.agent.internal.core.InstallRegistry;
import com.ibm.cic.common.core.model.IFix;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.preferences.CicCommonSettings;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class P2ConfigurationTest {

	/**
	 * localProperties are read two at a time, as key then value, so their count must be even.
	 */
	static InstallContext context(File dir, boolean existingEclipse, String... localProperties) {
		Profile profile = new Profile("p", dir, existingEclipse, new Properties(), new InstallRegistry.ProfileInstallRegistry(new IOffering[0], new IFix[0])); //$NON-NLS-1$
		Properties locations = new Properties();
		// configLocation is install/configuration under dir, where the existing Eclipse cases look
		// for config.ini.
		locations.setProperty("configLocation", new File(dir, "install/configuration").getPath()); //$NON-NLS-1$ //$NON-NLS-2$
		Properties local = new Properties();
		for (int i = 0; i < localProperties.length; i += 2) {
			local.setProperty(localProperties[i], localProperties[i + 1]);
		}
		InstallContext context = new InstallContext(profile, "ctx", new File(dir, "install").getPath(), locations, local, Collections.<File> emptyList()); //$NON-NLS-1$ //$NON-NLS-2$
		// The context is also added to the install contexts of the profile.
		profile.getInstallContexts().add(context);
		return context;
	}

	@Test
	void savedPropertiesWinOverDefaults() throws Exception {
		File dir = new File("/tmp/cfg"); //$NON-NLS-1$
		// For an existing Eclipse with a saved data area and profile id, those are used as they
		// are and no config.ini is read; /tmp/cfg is never created.
		P2Configuration saved = new P2Configuration(context(dir, true, P2Constants.P2_DATA_AREA, "/data", P2Constants.P2_PROFILE_ID, "saved")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(new File("/data"), saved.getP2DataArea()); //$NON-NLS-1$
		assertEquals("saved", saved.getP2ProfileId()); //$NON-NLS-1$
	}

	@Test
	void defaultsAreTheInstallOrTheApplicationDataArea() throws Exception {
		File dir = new File("/tmp/cfg"); //$NON-NLS-1$
		// With no saved version, the data area defaults to install/p2 and the profile id to the
		// context id ctx, even though a profile id is saved.
		P2Configuration fresh = new P2Configuration(context(dir, false, P2Constants.P2_PROFILE_ID, "only")); //$NON-NLS-1$
		assertEquals(new File(dir, "install/p2"), fresh.getP2DataArea()); //$NON-NLS-1$
		assertEquals("ctx", fresh.getP2ProfileId()); //$NON-NLS-1$
		// Once a profile version is saved, the data area default becomes the p2 folder of the
		// application data location.
		P2Configuration versioned = new P2Configuration(context(dir, false, P2Constants.P2_PROFILE_VERSION, "1.0.0")); //$NON-NLS-1$
		assertEquals(new File(CicCommonSettings.getApplicationDataLocation(), "p2"), versioned.getP2DataArea()); //$NON-NLS-1$
	}

	@Test
	void configIniOfAnExistingEclipse(@TempDir File dir) throws Exception {
		File config = new File(dir, "install/configuration"); //$NON-NLS-1$
		config.mkdirs();
		// The errors follow the order of the checks: no config.ini, then no eclipse.p2.data.area,
		// then a data area folder that does not exist, then no eclipse.p2.profile.
		assertEquals(Messages.bind(Messages.P2EngineOperation_fileNotFound, new File(config, "config.ini")), error(dir)); //$NON-NLS-1$
		Files.writeString(new File(config, "config.ini").toPath(), "eclipse.p2.profile=E\n"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(Messages.bind(Messages.P2EngineOperation_propertyNotFound, "eclipse.p2.data.area", new File(config, "config.ini")), error(dir)); //$NON-NLS-1$ //$NON-NLS-2$
		Files.writeString(new File(config, "config.ini").toPath(), "eclipse.p2.data.area=@config.dir/../p2\n"); //$NON-NLS-1$ //$NON-NLS-2$
		// @config.dir is replaced by the configuration folder path, giving
		// install/configuration/../p2.
		assertEquals(Messages.bind(Messages.P2EngineOperation_dirNotFound, new File(config + "/../p2")), error(dir)); //$NON-NLS-1$
		new File(dir, "install/p2").mkdirs(); //$NON-NLS-1$
		// Once install/p2 exists, the next missing piece is the profile id, because this
		// config.ini only sets the data area.
		assertEquals(Messages.bind(Messages.P2EngineOperation_propertyNotFound, "eclipse.p2.profile", new File(config, "config.ini")), error(dir)); //$NON-NLS-1$ //$NON-NLS-2$
		Files.writeString(new File(config, "config.ini").toPath(), "eclipse.p2.data.area=@config.dir/../p2\neclipse.p2.profile=E\n"); //$NON-NLS-1$ //$NON-NLS-2$
		P2Configuration configuration = new P2Configuration(context(dir, true));
		// The data area comes back as a canonical file, with the .. resolved.
		assertEquals(new File(dir, "install/p2").getCanonicalFile(), configuration.getP2DataArea()); //$NON-NLS-1$
		assertEquals("E", configuration.getP2ProfileId()); //$NON-NLS-1$
	}

	/**
	 * Returns the message of the ERROR status that construction of an existing Eclipse
	 * configuration fails with.
	 */
	private static String error(File dir) {
		CoreException e = assertThrows(CoreException.class, () -> new P2Configuration(context(dir, true)));
		assertEquals(IStatus.ERROR, e.getStatus().getSeverity());
		return e.getStatus().getMessage();
	}
}
