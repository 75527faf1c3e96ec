// Stand-in for the installer's repository module: an offering's or fix's content repository is
// the folder it was read from, which holds its p2 metadata as content.xml.
package com.ibm.cic.common.core.repository;

import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.core.model.OfferingOrFix;
import com.ibm.cic.common.core.utils.Statuses;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class RepositoryUtils {

	public static IContentRepository getContentRepository(IOfferingOrFix offeringOrFix) {
		if (!(offeringOrFix instanceof OfferingOrFix)) {
			return null;
		}
		final File contentXml = new File(((OfferingOrFix) offeringOrFix).getRepositoryLocation(), "content.xml"); //$NON-NLS-1$
		return new IContentRepository() {
			public boolean containsP2Repository(IProgressMonitor monitor) {
				return contentXml.isFile();
			}

			public IStatus exportP2Repository(File destFile, IProgressMonitor monitor) {
				try {
					destFile.getParentFile().mkdirs();
					java.nio.file.Files.copy(contentXml.toPath(), destFile.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
					return Status.OK_STATUS;
				} catch (IOException e) {
					return Statuses.ERROR.get(e, e.toString());
				}
			}
		};
	}
}
