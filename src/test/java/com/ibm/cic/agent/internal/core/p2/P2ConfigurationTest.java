package com.ibm.cic.agent.internal.core.p2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.cic.agent.core.InstallContext;
import com.ibm.cic.agent.core.Profile;
import com.ibm.cic.agent.internal.core.InstallRegistry;
import com.ibm.cic.common.core.model.IFix;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.preferences.CicCommonSettings;

import java.io.File;
import java.util.Collections;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class P2ConfigurationTest {

	static InstallContext context(File dir, boolean existingEclipse, String... localProperties) {
		Profile profile = new Profile("p", dir, existingEclipse, new Properties(), new InstallRegistry.ProfileInstallRegistry(new IOffering[0], new IFix[0])); //$NON-NLS-1$
		Properties locations = new Properties();
		locations.setProperty("configLocation", new File(dir, "install/configuration").getPath()); //$NON-NLS-1$ //$NON-NLS-2$
		Properties local = new Properties();
		for (int i = 0; i < localProperties.length; i += 2) {
			local.setProperty(localProperties[i], localProperties[i + 1]);
		}
		InstallContext context = new InstallContext(profile, "ctx", new File(dir, "install").getPath(), locations, local, Collections.<File> emptyList()); //$NON-NLS-1$ //$NON-NLS-2$
		profile.getInstallContexts().add(context);
		return context;
	}

	@Test
	void savedPropertiesWinOverDefaults() throws Exception {
		File dir = new File("/tmp/cfg"); //$NON-NLS-1$
		P2Configuration saved = new P2Configuration(context(dir, true, P2Constants.P2_DATA_AREA, "/data", P2Constants.P2_PROFILE_ID, "saved")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(new File("/data"), saved.getP2DataArea()); //$NON-NLS-1$
		assertEquals("saved", saved.getP2ProfileId()); //$NON-NLS-1$
	}

	@Test
	void defaultsAreTheInstallOrTheApplicationDataArea() throws Exception {
		File dir = new File("/tmp/cfg"); //$NON-NLS-1$
		P2Configuration fresh = new P2Configuration(context(dir, false, P2Constants.P2_PROFILE_ID, "only")); //$NON-NLS-1$
		assertEquals(new File(dir, "install/p2"), fresh.getP2DataArea()); //$NON-NLS-1$
		assertEquals("ctx", fresh.getP2ProfileId()); //$NON-NLS-1$
		P2Configuration versioned = new P2Configuration(context(dir, false, P2Constants.P2_PROFILE_VERSION, "1.0.0")); //$NON-NLS-1$
		assertEquals(new File(CicCommonSettings.getApplicationDataLocation(), "p2"), versioned.getP2DataArea()); //$NON-NLS-1$
	}
}
