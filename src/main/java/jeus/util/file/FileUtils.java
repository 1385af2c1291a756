package jeus.util.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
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

	/**
	 * Copies a file, or a directory with everything below it, to the target path.
	 */
	public static void copy(String source, String target) throws IOException {
		if (new File(source).isDirectory()) {
			copyDirectory(source, target);
		} else {
			copy(new File(source), new File(target));
		}
	}

	/**
	 * Copies the files below the source directory into the target directory, creating what is
	 * missing and replacing files of the same name; files only in the target stay.
	 */
	public static void copyDirectory(String source, String target) throws IOException {
		final Path from = Paths.get(source);
		final Path to = Paths.get(target);
		Files.walkFileTree(from, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
				Files.createDirectories(to.resolve(from.relativize(dir).toString()));
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
				Files.copy(file, to.resolve(from.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
				return FileVisitResult.CONTINUE;
			}
		});
	}

	/**
	 * Copies the file and gives the copy the source's last-modified time, so that comparing the
	 * two times tells whether the copy is current.
	 */
	public static void copyWithLastModified(File source, File target) throws IOException {
		copy(source, target);
		if (!target.setLastModified(source.lastModified())) {
			throw new IOException("cannot set the last-modified time of " + target);
		}
	}

	public static void copyWithLastModified(String source, String target) throws IOException {
		copyWithLastModified(new File(source), new File(target));
	}

	/**
	 * The name of the directory an archive is extracted to beside itself: its friendly file name
	 * ("ejb.jar" gives "ejb_jar", "lib/a.jar" gives "lib_a_jar").
	 */
	public static String getExtractDirName(String archiveUri) {
		return makeFriendlyFileName(archiveUri);
	}

	/**
	 * The extract directory name with a leading "__", for the copy a tool works on, so that it
	 * meets no directory of the application or of a deployment.
	 */
	public static String getExtractDirNameUsedByTool(String archiveUri) {
		return "__" + getExtractDirName(archiveUri);
	}

	/**
	 * The name of the deployment root of an application: the extract directory name of the last
	 * element of its path ("/apps/shop.ear" gives "shop_ear").
	 */
	public static String getDeploymentRootName(String applicationPath) {
		return getExtractDirName(getFileNameFromPath(applicationPath));
	}

	/**
	 * The deployment root of a module, relative to its application's root: the module's
	 * directory and the deployment root name of the module ("lib/a.jar" gives "lib/a_jar").
	 */
	public static String getDeploymentRootPath(String moduleUri) {
		String parent = new File(moduleUri).getParent();
		String name = getDeploymentRootName(moduleUri);
		return parent == null ? name : parent + File.separator + name;
	}

	/**
	 * The last element of the path ("/apps/shop.ear" gives "shop.ear").
	 */
	public static String getFileNameFromPath(String path) {
		return new File(path).getName();
	}

	/**
	 * The absolute path of the directory that holds the path's last element.
	 */
	public static String getParentDirectory(String path) {
		return new File(path).getAbsoluteFile().getParent();
	}

	/**
	 * Whether the module is a directory in its parent's directory.
	 */
	public static boolean isExploded(String parentPath, String moduleUri) {
		return new File(parentPath, moduleUri).isDirectory();
	}

	/**
	 * The path with the given extension added ("ejb", ".jar" gives "ejb.jar").
	 */
	public static String getPathWithExtension(String path, String extension) {
		return path + extension;
	}

	/**
	 * The path without the given extension when it ends with it ("ejb.jar", ".jar" gives
	 * "ejb"); other paths unchanged.
	 */
	public static String getPathWithoutExtension(String path, String extension) {
		return path.endsWith(extension) ? path.substring(0, path.length() - extension.length()) : path;
	}
}
