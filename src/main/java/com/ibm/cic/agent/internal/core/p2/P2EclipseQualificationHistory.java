/*
 * Keeps a per-profile record of which unit ids count as installed, backed by a properties file in
 * the profile's p2Eclipse adapter storage. load must run before any query or change, because it is
 * what creates the in-memory table. add and remove change only memory and set a dirty flag when
 * something really changed. store writes the file only when that flag is set.
 */
package com.ibm.cic.agent.internal.core.p2;

import com.ibm.cic.agent.core.Profile;
import com.ibm.cic.common.core.utils.FileUtil;
import com.ibm.cic.common.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;

public class P2EclipseQualificationHistory {

	public static final String INSTALLED = "installed"; //$NON-NLS-1$
	private final Profile profile;
	private Properties history;
	/**
	 * This is true only when memory differs from what was last loaded or successfully written.
	 */
	private boolean historyDirty;
	
	public P2EclipseQualificationHistory(Profile profile) {
		this.profile = profile;
	}
	
	protected File getHistoryFile() {
		return new File(getExistingEclipseStorage(), "unitHistory.properties"); //$NON-NLS-1$
	}

	protected File getExistingEclipseStorage() {
		return new File(profile.getAdapterStorage("p2Eclipse"), "existingEclipse"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public void load() {
		historyDirty = false;
		File historyFile = getHistoryFile();
		// A missing history file is not an error; it simply starts an empty history.
		if (!historyFile.isFile()) {
			history = new Properties();
			return;
		}
		try {
			history = FileUtil.readProperties(historyFile);
		} catch (IOException e) {
			Logger.getGlobalLogger().error(e);
			history = new Properties();
		}
	}

	public boolean isInstalled(IInstallableUnit unit) {
		return isInstalled(unit.getId());
	}
	
	public boolean isInstalled(String id) {
		String value = history.getProperty(id);
		if (value != null)
			return true;
		return false;
	}

	public void add(IInstallableUnit unit) {
		// setProperty returns the previous value, so adding an id that is already recorded does
		// not mark the history dirty.
		String prevValue = (String) history.setProperty(unit.getId(), INSTALLED);
		if (prevValue == null)
			historyDirty = true;
	}

	public void remove(IInstallableUnit unit) {
		String removedValue = (String) history.remove(unit.getId());
		if (removedValue != null)
			historyDirty = true;
	}

	public void store() {
		if (!historyDirty)
			return;
		File historyFile = getHistoryFile();
		// This creates the existingEclipse storage directory on the first write.
		historyFile.getParentFile().mkdirs();
		try {
			FileUtil.writeProperties(historyFile, history);
			// The flag is cleared only after a successful write, so a failed write is tried again
			// on the next store.
			historyDirty = false;
		} catch (IOException e) {
			Logger.getGlobalLogger().error(e);
		}
	}
}
