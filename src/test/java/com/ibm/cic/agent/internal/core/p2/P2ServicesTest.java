/*
 * Checks that P2Services, opened on a folder under the OSGi test root, hands out each p2 service
 * the test asks for. It also checks that its metadata repository manager can create a simple
 * repository, forget it, and load it back with its unit intact. The OsgiFramework extension runs
 * around the test. Each service must be released through dispose.
 */
package com.ibm.cic.agent.internal.core.p2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.net.URI;
import java.util.Collections;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(OsgiFramework.class)
class P2ServicesTest {

	@Test
	void repositoryIsCreatedAndLoadedThroughTheAgent() throws Exception {
		// The services own this agent folder until dispose runs in the finally block.
		P2Services services = new P2Services(new File(OsgiFramework.root, "services/p2")); //$NON-NLS-1$
		try {
			assertNotNull(services.getPlanner());
			assertNotNull(services.getEngine());
			assertNotNull(services.getDirector());
			assertNotNull(services.getProfileRegistry());
			assertNotNull(services.getArtifactRepoMan());
			assertNotNull(services.getAgentLocation());
			IMetadataRepositoryManager manager = services.getMetadataRepoMan();
			URI location = new File(OsgiFramework.root, "services/repo").toURI(); //$NON-NLS-1$
			MetadataFactory.InstallableUnitDescription description = new MetadataFactory.InstallableUnitDescription();
			description.setId("a"); //$NON-NLS-1$
			description.setVersion(Version.createOSGi(1, 0, 0));
			// The simple repository is written at location, with the name r and no progress
			// monitor.
			IMetadataRepository created = manager.createRepository(location, "r", IMetadataRepositoryManager.TYPE_SIMPLE_REPOSITORY, null); //$NON-NLS-1$
			created.addInstallableUnits(Collections.singleton(MetadataFactory.createInstallableUnit(description)));
			// Removing the repository takes it out of the manager's known repositories. The load
			// that follows must then go back to the location, rather than return the object
			// created above.
			manager.removeRepository(location);

			IMetadataRepository loaded = manager.loadRepository(location, null);
			// If unit a was not stored, next() throws NoSuchElementException, so a lost unit fails
			// the test before the version is compared.
			IInstallableUnit unit = loaded.query(QueryUtil.createIUQuery("a"), null).iterator().next(); //$NON-NLS-1$
			assertEquals(Version.createOSGi(1, 0, 0), unit.getVersion());
		} finally {
			// Runs even when an assertion fails, so the agent's services are always released.
			services.dispose();
		}
	}
}
