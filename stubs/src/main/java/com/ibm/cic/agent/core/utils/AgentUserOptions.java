// Stand-in for the installer agent: user options, each read from the system property of its name.
package com.ibm.cic.agent.core.utils;

public class AgentUserOptions {

	public static final Option CIC_AGENT_P2_ENABLED = new Option("cic.agent.p2.enabled"); //$NON-NLS-1$

	public static class Option {
		private final String name;

		Option(String name) {
			this.name = name;
		}

		public boolean isSet() {
			return Boolean.getBoolean(name);
		}
	}
}
