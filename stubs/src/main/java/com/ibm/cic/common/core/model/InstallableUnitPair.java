// Stand-in for the installer's model module: a unit to replace (from) and the unit replacing it (to); either may be null.
package com.ibm.cic.common.core.model;

import java.util.ArrayList;

public class InstallableUnitPair {
	private IInstallableUnit from;
	private IInstallableUnit to;

	public InstallableUnitPair(IInstallableUnit from, IInstallableUnit to) {
		this.from = from;
		this.to = to;
	}

	public IInstallableUnit getFrom() {
		return from;
	}

	public IInstallableUnit getTo() {
		return to;
	}

	@Override
	public String toString() {
		return from + " -> " + to; //$NON-NLS-1$
	}

	/**
	 * The pairs of a change; a pair left with neither unit is dropped.
	 */
	public static class List {
		private final java.util.List<InstallableUnitPair> pairs = new ArrayList<InstallableUnitPair>();

		public void add(InstallableUnitPair pair) {
			pairs.add(pair);
		}

		public InstallableUnitPair[] getPairs() {
			return pairs.toArray(new InstallableUnitPair[pairs.size()]);
		}

		public void removeFrom(IInstallableUnit unit) {
			for (InstallableUnitPair pair : getPairs()) {
				if (pair.from == unit) {
					pair.from = null;
					dropIfEmpty(pair);
				}
			}
		}

		public void removeTo(IInstallableUnit unit) {
			for (InstallableUnitPair pair : getPairs()) {
				if (pair.to == unit) {
					pair.to = null;
					dropIfEmpty(pair);
				}
			}
		}

		private void dropIfEmpty(InstallableUnitPair pair) {
			if (pair.from == null && pair.to == null) {
				pairs.remove(pair);
			}
		}

		@Override
		public String toString() {
			return pairs.toString();
		}
	}
}
