// Stand-in for the installer's logging module: the levels Logger writes at.
package com.ibm.cic.common.logging;

public final class Level {

	public static final Level DEBUG = new Level("DEBUG"); //$NON-NLS-1$
	public static final Level INFO = new Level("INFO"); //$NON-NLS-1$
	public static final Level WARNING = new Level("WARNING"); //$NON-NLS-1$
	public static final Level ERROR = new Level("ERROR"); //$NON-NLS-1$

	private final String name;

	private Level(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
