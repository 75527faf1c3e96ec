// Stand-in for the installer's repository module: the content repository of an offering or fix.
package com.ibm.cic.common.core.repository;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public interface IContentRepository {

	boolean containsP2Repository(IProgressMonitor monitor);

	/**
	 * Writes the p2 metadata (content.xml) to the file.
	 */
	IStatus exportP2Repository(File destFile, IProgressMonitor monitor);
}
