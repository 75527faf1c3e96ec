// Stand-in for the installer's common module: reads and writes properties files, copies, renames,
// deletes and compares files and folders.
package com.ibm.cic.common.core.utils;

import com.ibm.cic.common.logging.Logger;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Properties;

public class FileUtil {

	private static final Logger log = Logger.getLogger(FileUtil.class);

	public static Properties readProperties(File file) throws IOException {
		Properties properties = new Properties();
		try (InputStream in = Files.newInputStream(file.toPath())) {
			properties.load(in);
		}
		return properties;
	}

	public static void writeProperties(File file, Properties properties) throws IOException {
		try (OutputStream out = Files.newOutputStream(file.toPath())) {
			properties.store(out, null);
		}
	}

	public static void copyFile(File src, File dest) throws IOException {
		Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Copies the folder and what it holds; a filter, if given, chooses the files and folders.
	 */
	public static void copyDir(File src, File dest, FileFilter filter) throws IOException {
		makeDirectories(dest);
		File[] files = src.listFiles(filter);
		if (files == null) {
			throw new IOException(src.getPath());
		}
		for (File file : files) {
			File target = new File(dest, file.getName());
			if (file.isDirectory()) {
				copyDir(file, target, filter);
			} else {
				copyFile(file, target);
			}
		}
	}

	/**
	 * Renames the file; with replace, a file already at the destination is deleted first.
	 */
	public static boolean renameTo(File src, File dest, boolean replace) {
		if (replace && dest.exists()) {
			rm_r(dest, true);
		}
		return src.renameTo(dest);
	}

	public static boolean filesAreSame(File a, File b) {
		try {
			return a.getCanonicalFile().equals(b.getCanonicalFile());
		} catch (IOException e) {
			return a.getAbsoluteFile().equals(b.getAbsoluteFile());
		}
	}

	public static void makeDirectories(File dir) {
		dir.mkdirs();
	}

	public static File createTempDir(String prefix, String suffix, File parent) throws IOException {
		File dir = File.createTempFile(prefix + '_', suffix, parent);
		dir.delete();
		if (!dir.mkdirs()) {
			throw new IOException(dir.getPath());
		}
		return dir;
	}

	public static File createTempFile(String prefix, String suffix) throws IOException {
		return File.createTempFile(prefix, suffix);
	}

	/**
	 * Deletes a file or an empty folder.
	 */
	public static boolean delete(File file) {
		return file.delete();
	}

	public static boolean rm(File file) {
		return delete(file);
	}

	/**
	 * Deletes the file or folder with all it holds.
	 * 
	 * @param logErrors whether a part that cannot be deleted is logged
	 * @return true if the file or folder existed and is gone
	 */
	public static boolean rm_r(File file, boolean logErrors) {
		if (!file.exists()) {
			return false;
		}
		File[] files = file.isDirectory() ? file.listFiles() : null;
		if (files != null) {
			for (File child : files) {
				rm_r(child, logErrors);
			}
		}
		boolean deleted = file.delete();
		if (!deleted && logErrors) {
			log.warning("Cannot delete {0}", file); //$NON-NLS-1$
		}
		return deleted;
	}

	/**
	 * Deletes the folders below the folder that hold no file, then the folder itself if it is
	 * empty; IO errors are logged.
	 */
	public static void deleteEmptyDirsLogIOE(File dir) {
		removeEmptyDirs(dir, true, new String[0]);
	}

	/**
	 * Deletes the folders below the folder that hold no file, and the folder itself when
	 * includeSelf is set; folders of the excluded names are kept.
	 */
	public static void removeEmptyDirs(File dir, boolean includeSelf, String[] excluded) {
		File[] files = dir.listFiles();
		if (files == null || Arrays.asList(excluded).contains(dir.getName())) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				removeEmptyDirs(file, true, excluded);
			}
		}
		String[] left = dir.list();
		if (includeSelf && left != null && left.length == 0 && !dir.delete()) {
			log.warning("Cannot delete {0}", dir); //$NON-NLS-1$
		}
	}
}
