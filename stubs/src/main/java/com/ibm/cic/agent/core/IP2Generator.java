// Stand-in for the installer agent: what the selection expander asks of p2 for one installation context.
package com.ibm.cic.agent.core;

import com.ibm.cic.agent.core.api.IProfile;
import com.ibm.cic.common.core.model.IFix;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.model.IShareableEntity;
import com.ibm.cic.common.core.model.expander.IContextState;

import java.util.Collection;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.osgi.framework.Version;

public interface IP2Generator {

	interface Factory {
		/**
		 * @param parent the generator of the parent context, or null for the root
		 */
		IP2Generator create(IP2Generator parent, IProfile cicProfile, IContextState contextState) throws CoreException;
	}

	void addOffering(IOffering offering, IProgressMonitor monitor) throws CoreException;

	void addFix(IFix fix, IProgressMonitor monitor) throws CoreException;

	/**
	 * @return the versions the plan chooses, by id of shareable entity or fragment
	 */
	Map<String, Version> getProvisioningPlanMap(Collection<IShareableEntity> parentSEs, IProgressMonitor monitor) throws CoreException;

	void cleanup();
}
