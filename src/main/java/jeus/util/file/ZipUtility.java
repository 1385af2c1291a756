package jeus.util.file;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Utility methods for creating zip files from directories and extracting zip
 * files into directories.
 */
public class ZipUtility
{
	private static final String SLASH = "/";
	private static final int READ_BUFFER = 1024 * 4;

	/**
	 * Create the target zip file (overwriting it if it exists) from the
	 * filtered files under the source directory. <br>
	 * Entry names are relative to the source directory
	 * 
	 * @param sourceDirectoryFile
	 *            source directory file for zipping
	 * @param targetZipFile
	 *            target zip file
	 * @param fileFilter
	 *            permit relative file path
	 * @throws IOException
	 *             occurs in I/O processing
	 * @throws IllegalArgumentException
	 *             when sourceDirectoryFile or targetZipFile is null,
	 *             sourceDirectoryFile does not exist, or targetZipFile cannot
	 *             be created
	 */
	public static void compressFiles(File sourceDirectoryFile, File targetZipFile, FileFilter fileFilter)
			throws IOException
	{
		if (sourceDirectoryFile != null && targetZipFile != null)
		{
			// listFiles on an absolute directory yields absolute children, which writeFiles needs
			// to strip the directory prefix.
			if (!sourceDirectoryFile.isAbsolute())
			{
				sourceDirectoryFile = sourceDirectoryFile.getAbsoluteFile();
			}
			if (!sourceDirectoryFile.exists())
			{
				throw new IllegalArgumentException(sourceDirectoryFile + " not found");
			}
			tryCreateParentDirectory(targetZipFile.getParentFile());
			if (!targetZipFile.exists() && !targetZipFile.createNewFile())
			{
				throw new IllegalArgumentException(targetZipFile + " not found");
			}
			if (fileFilter == null)
			{
				fileFilter = new DummyFileFilter();
			}

			List<File> filteredFiles = getFilteredFiles(sourceDirectoryFile, fileFilter);
			// The archive takes the source directory's timestamp. It is applied after close,
			// because close writes to the file, and in finally, so it is applied even when writing
			// failed.
			long lastModified = sourceDirectoryFile.lastModified();

			ZipOutputStream targetZOS = new ZipOutputStream(new FileOutputStream(targetZipFile));
			try
			{
				writeFiles(targetZOS, sourceDirectoryFile, filteredFiles);
				targetZOS.close();
			} finally
			{
				try
				{
					targetZOS.close();
				} catch (IOException e)
				{

				}
				targetZipFile.setLastModified(lastModified);
			}
		} else
		{
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Expand zip file to target directory
	 * 
	 * @param zipFile
	 *            the zip file to expand
	 * @param targetDirectory
	 *            the target directory to be expanded
	 * @param fileFilter
	 *            included file relative path filter
	 * @throws IOException
	 */
	public static void expressZipFile(File zipFile, File targetDirectory, FileFilter fileFilter) throws IOException
	{
		unZipFile(zipFile.getPath(), targetDirectory.getPath(), fileFilter);
	}

	/**
	 * Create a new file named zip file from source directory. This method is
	 * not contain directory containing source directory to zip. But, including
	 * directory entry for inner files.
	 * 
	 * @param sourceDirPath
	 *            source directory path
	 * @param targetZipFilePath
	 *            target zip file of being made
	 * @throws IOException
	 */
	public static void createZipFileFromDirectory(String sourceDirPath, String targetZipFilePath) throws IOException
	{
		if (sourceDirPath != null && targetZipFilePath != null)
		{
			// Trailing separators are trimmed so that length + 1 lands just past the separator:
			// "/a/src/" becomes "/a/src", index 7, and "/a/src/x/y.txt" becomes "x/y.txt".
			sourceDirPath = removeLastFileSeparator(sourceDirPath);
			File sourceDirFile = new File(sourceDirPath);

			if (!sourceDirFile.isDirectory())
			{
				throw new IllegalArgumentException("source is not directory");
			}
			if (!sourceDirFile.exists())
			{
				throw new FileNotFoundException(sourceDirPath);
			}

			int index = sourceDirPath.length() + 1;
			File[] innerFiles = sourceDirFile.listFiles();
			// An empty or unlistable directory returns without creating the target file.
			if (innerFiles == null || innerFiles.length == 0)
			{
				return;
			}

			File targetZipFile = new File(targetZipFilePath);
			tryCreateParentDirectory(targetZipFile.getParentFile());

			// An existing target file is truncated.
			FileOutputStream targetFOS = new FileOutputStream(targetZipFile);
			ZipOutputStream targetZOS = new ZipOutputStream(targetFOS);

			try
			{
				writeFiles(targetZOS, innerFiles, index);
				targetZOS.close();
			} finally
			{
				if (targetZOS != null)
				{
					try
					{
						targetZOS.close();
					} catch (IOException e)
					{

					}
				}
				if (targetFOS != null)
				{
					try
					{
						targetFOS.close();
					} catch (IOException e)
					{

					}
				}
			}
			return;
		}

		throw new IllegalArgumentException();
	}

	/**
	 * Return the accepted non-directory files under the directory,
	 * descending into accepted sub directories
	 * 
	 * @param directoryFile
	 *            directory file
	 * @param fileFilter
	 *            filter to allow these files located in the scope of current
	 *            files
	 * @return filtered files
	 */
	private static List<File> getFilteredFiles(File directoryFile, FileFilter fileFilter)
	{
		// The filter is applied to directories too, so a rejected directory is never descended
		// into. It receives each child as listFiles builds it from directoryFile.
		List<File> results = new ArrayList<File>();

		File[] childFiles = directoryFile.listFiles(fileFilter);

		for (File file : childFiles)
		{
			if (file.isDirectory())
			{
				results.addAll(getFilteredFiles(file, fileFilter));
			} else
			{
				results.add(file);
			}
		}

		return results;
	}

	/**
	 * Write file to zip output stream. Each parameter files sets relative based
	 * on parentDirectory param.
	 * 
	 * @param zipOutputStream
	 *            target zip output stream
	 * @param parentDirectoryFile
	 *            the parent directory file of param files
	 * @param files
	 *            target source file
	 * @throws IOException
	 *             occurs I/O operation
	 * @throws IllegalArgumentException
	 *             occurs zipOutputStream, files, parentDirectoryFile argument
	 *             is null
	 */
	private static void writeFiles(ZipOutputStream zipOutputStream, File parentDirectoryFile, Collection<File> files)
			throws IOException
	{
		if (zipOutputStream == null || files == null || parentDirectoryFile == null)
		{
			throw new IllegalArgumentException();
		}

		for (File innerFile : files)
		{
			if (innerFile.isDirectory())// 조사 대상에 directory가 포함되면 안됨
				continue;

			String relativePath;
			// The prefix is removed textually: parent "/a/src" and file "/a/src/x/y.txt" give
			// entry "x/y.txt". Files outside the parent keep their whole path as the entry name.
			if (innerFile.isAbsolute() && innerFile.getPath().startsWith(parentDirectoryFile.getPath()))
			{
				int length = parentDirectoryFile.getPath().length() + 1;
				relativePath = new File(innerFile.getPath().substring(length)).getPath();
			} else
			{
				relativePath = innerFile.getPath();
			}

			// Zip entry names always use "/", whatever the platform separator.
			ZipEntry zipEntry = new ZipEntry(convertFileSeparatorIntoSlash(relativePath));
			zipEntry.setTime(innerFile.lastModified());
			zipOutputStream.putNextEntry(zipEntry);

			InputStream sourceIS = new FileInputStream(innerFile);

			try
			{
				byte[] buf = new byte[READ_BUFFER];
				int len = 0;

				while ((len = sourceIS.read(buf)) > 0)
				{
					zipOutputStream.write(buf, 0, len);
				}

				zipOutputStream.closeEntry();
			} finally
			{
				if (sourceIS != null)
				{
					try
					{
						sourceIS.close();
					} catch (IOException e)
					{

					}
				}
			}
		}
	}

	/**
	 * Write file to zip output stream with relative path of param files
	 * 
	 * @param zipOutputStream
	 *            target zip output stream
	 * @param files
	 *            files for zipping, zipping with source directory
	 * @param index
	 *            start index of the relative entry name within each file path
	 *            (source directory path length + 1)
	 * @throws IOException
	 */
	private static void writeFiles(ZipOutputStream zipOutputStream, File[] files, int index) throws IOException
	{
		// Directories get an entry of their own ending in "/", so empty directories survive. Every
		// level reuses the same index, so nested names stay relative to the original root.
		if (zipOutputStream == null || files == null || index < 0)
		{
			throw new IllegalArgumentException();
		}

		for (File innerFile : files)
		{
			if (innerFile.isDirectory())
			{
				String directoryFilePath = appendLastFileSeparator(innerFile.getPath());
				if (index > directoryFilePath.length())
				{
					return;
				}
				String relativeFilePath = directoryFilePath.substring(index);
				zipOutputStream.putNextEntry(new ZipEntry(convertFileSeparatorIntoSlash(relativeFilePath)));
				zipOutputStream.closeEntry();

				// An unlistable subdirectory yields null here and ends the whole zip with
				// IllegalArgumentException.
				writeFiles(zipOutputStream, new File(directoryFilePath).listFiles(), index);
			} else
			{
				String relativeFilePath = innerFile.getPath().substring(index);
				ZipEntry zipEntry = new ZipEntry(convertFileSeparatorIntoSlash(relativeFilePath));
				zipEntry.setTime(innerFile.lastModified());

				zipOutputStream.putNextEntry(zipEntry);

				InputStream sourceIS = new FileInputStream(innerFile);

				try
				{
					byte[] buf = new byte[READ_BUFFER];
					int len = 0;

					while ((len = sourceIS.read(buf)) > 0)
					{
						zipOutputStream.write(buf, 0, len);
					}
				} finally
				{
					if (sourceIS != null)
					{
						try
						{
							sourceIS.close();
						} catch (IOException e)
						{
							// do nothing
						}
					}
					// The entry is closed even when reading the file failed; the read exception
					// still propagates.
					if (zipOutputStream != null)
					{
						try
						{
							zipOutputStream.closeEntry();
						} catch (IOException e)
						{
							// do nothing
						}
					}
				}
			}
		}
	}

	/**
	 * Unzip source zip file to target directory filtered by fileFilter
	 * 
	 * @param sourceZipFilePath
	 *            zip file to unzip
	 * @param targetDirPath
	 *            target directory to unzip source zip file
	 * @param fileFilter
	 *            included file relative path filter
	 * @throws IOException
	 * @throws IllegalArgumentException
	 *             occurs parameter of sourceZipFilepath or targetDirPath is
	 *             null <br/>
	 *             occurs parameter of soruceZipFilepath is directory
	 * @throws FileNotFoundException
	 *             occurs sourceZipFilepath is not exists
	 */
	public static void unZipFile(String sourceZipFilePath, String targetDirPath, FileFilter fileFilter)
			throws IOException
	{
		if (sourceZipFilePath != null && targetDirPath != null)
		{
			File sourceZipFile = new File(sourceZipFilePath);
			if (sourceZipFile.isDirectory())
			{
				throw new IllegalArgumentException("source is directory");
			}

			if (!sourceZipFile.exists())
			{
				throw new FileNotFoundException(sourceZipFilePath);
			}

			targetDirPath = removeLastFileSeparator(targetDirPath);

			ZipFile sourceZip = new ZipFile(sourceZipFile, ZipFile.OPEN_READ);
			try
			{
				if (fileFilter == null)
				{
					fileFilter = new DummyFileFilter();
				}

				// entries must stay inside the target directory
				String targetDirCanonicalPath = new File(targetDirPath + File.separator).getCanonicalPath();
				if (!targetDirCanonicalPath.endsWith(File.separator))
				{
					targetDirCanonicalPath = targetDirCanonicalPath + File.separator;
				}

				Enumeration<? extends ZipEntry> sourceEntriesEnum = sourceZip.entries();

				while (sourceEntriesEnum.hasMoreElements())
				{
					ZipEntry zipEntry = sourceEntriesEnum.nextElement();
					String convertedEntryName = convertSlashIntoFileSeparator(zipEntry.getName());

					// The filter sees the entry's relative name, converted to platform separators, not
					// the target path.
					if (fileFilter.accept(new File(convertedEntryName)))
					/*
					 * If filter returns false, the entry is skipped and not unpacked.
					 */
					{
						File targetFile = new File(targetDirPath + File.separator + convertedEntryName);

						String targetCanonicalPath = targetFile.getCanonicalPath();
						// Rejects any entry whose canonical path leaves the target directory. The
						// second clause admits an entry that resolves to the target directory itself,
						// such as "x/..".
						if (!targetCanonicalPath.startsWith(targetDirCanonicalPath)
								&& !(targetCanonicalPath + File.separator).equals(targetDirCanonicalPath))
						{
							// Entries extracted before this one stay on disk.
							throw new IOException("zip entry is outside of the target directory: " + zipEntry.getName());
						}

						// A directory entry creates the directory itself, not only its parent, and
						// writes no data.
						if (zipEntry.isDirectory())
						{
							tryCreateParentDirectory(targetFile);
							continue;
						}
						tryCreateParentDirectory(targetFile.getParentFile());
						// An existing file at the target path is overwritten.
						FileOutputStream targetFOS = null;
						
						InputStream sourceIS = sourceZip.getInputStream(zipEntry);

						try
						{
							targetFOS = new FileOutputStream(targetFile);
							byte[] buf = new byte[READ_BUFFER];
							int len = 0;

							while ((len = sourceIS.read(buf)) > 0)
							{
								targetFOS.write(buf, 0, len);
							}
						} finally
						{
							if (sourceIS != null)
							{
								try
								{
									sourceIS.close();
								} catch (IOException e)
								{

								}
							}
							if (targetFOS != null)
							{
								try
								{
									targetFOS.close();
								} catch (IOException e)
								{

								}
							}
						}
						// Set after the stream is closed so that closing does not replace the entry's
						// time.
						targetFile.setLastModified(zipEntry.getTime());
					}
				}
			} finally
			{
				sourceZip.close();
			}
		} else
		{
			throw new IllegalArgumentException("null argument");
		}

	}

	private static String convertFileSeparatorIntoSlash(String filePath)
	{
		if (filePath == null)
		{
			return filePath;
		}

		return filePath.replace(File.separator, SLASH);
	}

	private static String convertSlashIntoFileSeparator(String filePath)
	{
		if (filePath == null)
		{
			return filePath;
		}

		return filePath.replace(SLASH, File.separator);
	}

	private static String appendLastFileSeparator(String filePath)
	{
		return removeLastFileSeparator(filePath) + File.separator;
	}

	/**
	 * Removes every trailing separator: "dir//" becomes "dir", and a lone separator becomes the
	 * empty string.
	 */
	private static String removeLastFileSeparator(String filePath)
	{
		if (filePath == null)
		{
			return filePath;
		}

		while (filePath.endsWith(File.separator))
		{
			filePath = filePath.substring(0, filePath.length() - 1);
		}

		return filePath;
	}

	/**
	 * Makes at most five mkdirs attempts and stops at the first success. After five failures it
	 * returns quietly, and the error shows up when the caller opens a file there.
	 */
	private static void tryCreateParentDirectory(File parentFile)
	{
		if (parentFile == null || parentFile.exists())
			return;

		// retry mkdirs up to 5 times
		int i = 0;
		for(boolean success = false;i < 5 && !success;success = parentFile.mkdirs(),i++);
	}

	/**
	 * Used when the caller passes a null filter, so every path is accepted.
	 */
	private static class DummyFileFilter implements FileFilter
	{
		// always accept
		public boolean accept(File pathname)
		{
			return true;
		}
	}
}
