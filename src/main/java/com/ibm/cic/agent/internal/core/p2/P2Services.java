/*
 * Creates a p2 provisioning agent on one data area and hands out the p2 services of that agent.
 * The constructor takes the bundle context from Activator, so the bundle must have been started,
 * and then waits for the agent provider service. Each getter asks the agent for its service on
 * every call. After dispose the agent field is null, so the getters need an instance that has not
 * been disposed. Callers pair each instance with a dispose in a finally block.
 */
package com.ibm.cic.agent.internal.core.p2;

import java.io.File;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.core.IAgentLocation;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.IProvisioningAgentProvider;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IEngine;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.planner.IPlanner;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.equinox.internal.provisional.p2.director.IDirector;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * A p2 provisioning agent on one data area, created through the agent provider service of the
 * running framework.
 */
public class P2Services {

	/**
	 * Milliseconds the constructor waits for an agent provider to be registered (here 30 seconds)
	 * before it gives up.
	 */
	private static final long PROVIDER_TIMEOUT = 30000;

	/**
	 * Set once by the constructor and cleared by dispose; every getter reads its service from it.
	 */
	private IProvisioningAgent agent;

	public P2Services(File p2DataArea) throws ProvisionException {
		BundleContext context = Activator.getContext();
		// Without an active bundle there is no context to track services in, so construction fails
		// at once with an ERROR status.
		if (context == null) {
			throw new ProvisionException(new Status(IStatus.ERROR, Activator.getPluginId(), "The bundle " + Activator.getPluginId() + " is not active")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		ServiceTracker<IProvisioningAgentProvider, IProvisioningAgentProvider> tracker = new ServiceTracker<IProvisioningAgentProvider, IProvisioningAgentProvider>(context, IProvisioningAgentProvider.class, null);
		// A tracker sees no services until it is opened, so open must come before waitForService.
		tracker.open();
		try {
			// Blocks until a provider is registered or the timeout passes; a null result means the
			// timeout passed.
			IProvisioningAgentProvider provider = tracker.waitForService(PROVIDER_TIMEOUT);
			if (provider == null) {
				throw new ProvisionException(new Status(IStatus.ERROR, Activator.getPluginId(), "No p2 agent provider is registered")); //$NON-NLS-1$
			}
			agent = provider.createAgent(p2DataArea.toURI());
		} catch (InterruptedException e) {
			// Sets the interrupt flag again, since catching the exception cleared it, and reports
			// the interruption as a CANCEL status rather than an ERROR.
			Thread.currentThread().interrupt();
			throw new ProvisionException(new Status(IStatus.CANCEL, Activator.getPluginId(), e.toString(), e));
		} finally {
			// The tracker is closed on every path, whether the agent was created or not; the
			// created agent stays in use until dispose.
			tracker.close();
		}
	}

	public IMetadataRepositoryManager getMetadataRepoMan() {
		return agent.getService(IMetadataRepositoryManager.class);
	}

	public IArtifactRepositoryManager getArtifactRepoMan() {
		return agent.getService(IArtifactRepositoryManager.class);
	}

	public IProfileRegistry getProfileRegistry() {
		return agent.getService(IProfileRegistry.class);
	}

	public IPlanner getPlanner() {
		return agent.getService(IPlanner.class);
	}

	public IEngine getEngine() {
		return agent.getService(IEngine.class);
	}

	public IDirector getDirector() {
		return agent.getService(IDirector.class);
	}

	public IAgentLocation getAgentLocation() {
		return agent.getService(IAgentLocation.class);
	}

	/**
	 * Stops the agent; the services are not to be used afterwards.
	 */
	public void dispose() {
		// A second call finds agent null and does nothing.
		if (agent != null) {
			agent.stop();
			agent = null;
		}
	}
}
