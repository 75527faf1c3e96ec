// Stand-in for the installer's common module: shares a monitor's work out to parts by weight.
package com.ibm.cic.common.core.utils;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class SplitProgressMonitor {

	private final SubMonitor monitor;
	private int[] weights;
	private int next;

	public SplitProgressMonitor(IProgressMonitor monitor) {
		this(monitor, new int[0]);
	}

	/**
	 * Parts of equal weight.
	 */
	public SplitProgressMonitor(IProgressMonitor monitor, int count) {
		this(monitor, new int[0]);
		split(1, count);
	}

	public SplitProgressMonitor(IProgressMonitor monitor, int[] weights) {
		this.monitor = SubMonitor.convert(monitor);
		setWeights(weights);
	}

	/**
	 * Makes count parts of the weight each.
	 */
	public SplitProgressMonitor split(int weight, int count) {
		int[] parts = new int[count];
		java.util.Arrays.fill(parts, weight);
		setWeights(parts);
		return this;
	}

	private void setWeights(int[] parts) {
		weights = parts;
		next = 0;
		int total = 0;
		for (int weight : parts) {
			total += weight;
		}
		monitor.setWorkRemaining(total);
	}

	/**
	 * @return the monitor of the next part; past the last part, one that counts nothing
	 */
	public IProgressMonitor next() {
		if (next >= weights.length) {
			return new NullProgressMonitor();
		}
		return monitor.newChild(weights[next++]);
	}

	public void done() {
		monitor.done();
	}
}
