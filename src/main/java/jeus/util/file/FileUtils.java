package jeus.util.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * File and directory helpers shared by the server code.
 */
public class FileUtils {
	/**
	 * Creates the missing parent directories of the given file, so that the file itself can be
	 * created. Throws IOException when they cannot be made.
	 */
	public static void makeDirectories(File file) throws IOException {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
			throw new IOException("cannot create directory " + parent);
		}
	}

	/**
	 * Copies the file over the target file, making the target's directories.
	 */
	public static void copy(File source, File target) throws IOException {
		makeDirectories(target);
		Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Deletes the file or the directory tree, without following symbolic links. Returns the
	 * files and directories that could not be deleted; throws IOException when a directory
	 * cannot be listed.
	 */
	public static List<File> deleteDirectoryRecursively(File file) throws IOException {
		List<File> remained = new ArrayList<File>();
		deleteRecursively(file, remained);
		return remained;
	}

	public static List<File> deleteDirectoryRecursively(String path) throws IOException {
		return deleteDirectoryRecursively(new File(path));
	}

	private static void deleteRecursively(File file, List<File> remained) throws IOException {
		if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
			File[] children = file.listFiles();
			if (children == null) {
				throw new IOException("cannot list " + file);
			}
			for (File child : children) {
				deleteRecursively(child, remained);
			}
		}
		if (!file.delete() && file.exists()) {
			remained.add(file);
		}
	}

	/**
	 * A name usable as one file name: every character other than a letter, a digit, '-' or '_'
	 * becomes '_' ("client.jar" gives "client_jar").
	 */
	public static String makeFriendlyFileName(String name) {
		return name.replaceAll("[^\\p{Alnum}_-]", "_");
	}

	/**
	 * The last element of the path without its extension: "/apps/shop.ear" gives "shop".
	 */
	public static String getFileNameWithoutExtension(String path) {
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/**
	 * The path without the extension of its last element: "lib/util.jar" gives "lib/util".
	 */
	public static String getPathWithoutExtension(String path) {
		int dot = path.lastIndexOf('.');
		int separator = Math.max(path.lastIndexOf('/'), path.lastIndexOf(File.separatorChar));
		return dot > separator + 1 ? path.substring(0, dot) : path;
	}

	/**
	 * The simple name a module or application takes from its path: the last element without
	 * its extension.
	 */
	public static String getSimpleNameFromPath(String path) {
		return getFileNameWithoutExtension(path);
	}
}
