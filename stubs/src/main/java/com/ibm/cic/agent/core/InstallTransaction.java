// Stand-in for the installer agent: the transaction a director runs jobs in.
package com.ibm.cic.agent.core;

public class InstallTransaction {
}
