// Stand-in for the installer's common module: file URLs with no escaped characters.
package com.ibm.cic.common.core.utils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class FileURLUtil {

	/**
	 * @return the file: URL of the absolute path, unescaped, with a trailing slash for a folder
	 */
	public static URL toUnescapedFileURL(File file) throws MalformedURLException {
		String path = file.getAbsolutePath().replace(File.separatorChar, '/');
		if (file.isDirectory() && !path.endsWith("/")) { //$NON-NLS-1$
			path += '/';
		}
		return new URL("file", null, path.startsWith("/") ? path : '/' + path); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
