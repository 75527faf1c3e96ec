// Stand-in for the installer agent: the platform of a profile; os, ws and arch may be a comma list or *.
package com.ibm.cic.agent.core.api;

public interface IProfile {
	String getOS();

	String getWS();

	String getArch();

	String getProfileId();
}
