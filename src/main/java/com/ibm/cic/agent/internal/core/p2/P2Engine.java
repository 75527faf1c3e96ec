package com.ibm.cic.agent.internal.core.p2;

import com.ibm.cic.agent.core.AgentJob;
import com.ibm.cic.agent.core.IP2Generator;
import com.ibm.cic.agent.core.InstallContext;
import com.ibm.cic.common.core.model.InstallableUnitPair;
import com.ibm.cic.common.core.utils.FileUtil;

import java.io.File;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * The entry point of the agent into this package: it holds the qualification history of the
 * current operation and hands on the P2Generator factory.
 */
public class P2Engine {

	private static final P2Engine INSTANCE = new P2Engine();

	private P2EclipseQualificationHistory qualificationHistory;

	private P2Engine() {
	}

	public static P2Engine getInstance() {
		return INSTANCE;
	}

	public P2EclipseQualificationHistory getQualificationHistory() {
		return qualificationHistory;
	}

	public void setQualificationHistory(P2EclipseQualificationHistory qualificationHistory) {
		this.qualificationHistory = qualificationHistory;
	}

	/**
	 * Stores the current qualification history, if there is one.
	 */
	public void saveQualificationHistory() {
		if (qualificationHistory != null) {
			qualificationHistory.store();
		}
	}

	/**
	 * Drops the p2.index of a repository location, so that p2 reads its rewritten artifacts.xml
	 * afresh.
	 */
	public void removeP2Index(File location) {
		FileUtil.delete(new File(location, "p2.index")); //$NON-NLS-1$
	}

	/**
	 * Computes, without running it, the plan of the pairs against the existing p2 profile and fills
	 * the additions and removals keyed id_version.
	 */
	public IStatus getPlanAdditionsAndRemovals(InstallableUnitPair[] pairs, InstallContext context, AgentJob[] jobs, Map additions, Map removals, IProgressMonitor monitor) {
		P2EngineOperation operation = new P2EngineOperation(null, pairs, context, jobs, true);
		try {
			return operation.getAdditionsAndRemovals(additions, removals, monitor);
		} finally {
			operation.dispose();
		}
	}

	public IP2Generator.Factory getP2GeneratorFactory() {
		return P2Generator.Factory.INSTANCE;
	}
}
