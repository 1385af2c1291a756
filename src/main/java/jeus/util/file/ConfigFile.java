package jeus.util.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import jeus.deploy.archivist.FileArchive;
import jeus.deploy.archivist.FileArchiveFactory;
import jeus.util.EnvironmentCall;
import jeus.util.MD5Utility;
import jeus.util.StringUtil;
import jeus.util.UnicodeInputStream;

public class ConfigFile implements Serializable
{
	public static final String CONFIG_HOME = "config://";
	private static final long serialVersionUID = -483082375083747051L;
	/**
	 * Keys are path strings, so two spellings of the same file get separate locks; entries are
	 * added and never removed.
	 */
	private static final HashMap configFileLockMap = new HashMap();
	
	/**
	 * Runs under the map's monitor so concurrent first callers for one path share a single lock;
	 * fair mode grants waiting threads in arrival order.
	 */
	private static ReadWriteLock getConfigLock(String configPath)
	{
        synchronized(configFileLockMap)
        {
        	ReadWriteLock lock = (ReadWriteLock)configFileLockMap.get(configPath);
        	if(lock==null)
        	{
        		lock = new ReentrantReadWriteLock(true);
        		configFileLockMap.put(configPath, lock);
        	}
        	return lock;
        }
	}

	private volatile String content;
	private String path;
	/**
	 * Zero after the default constructors, so the first read loads the content unless the file
	 * itself reports time 0.
	 */
	private long lastModified;
	private boolean modified;
	private volatile String encoding = "UTF-8";
	
	private String configArchivePath;
	private boolean isLauncher;

	public ConfigFile() {
	}
	public ConfigFile(String path) {
		this.path = path;
	}
	
	public ConfigFile(String path, boolean launchercontext) {
		this.configArchivePath = path;
		this.isLauncher = launchercontext;
	}
	
	public ConfigFile(String content, String path, long lastModified) {
		this.content = content;
		this.path = path;
		this.lastModified = lastModified;
	}

	public String getContent() {
		return content;
	}
	public long lastModified() {
		return lastModified;
	}
	public String getPath() {
		return path;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}
	public void setPath(String path) {
		this.path = path;
	}
	
	public boolean readConfigFile() throws IOException{
		ReadWriteLock lock = getConfigLock(path);
		lock.readLock().lock();
		try {
			String fileName = path.substring(CONFIG_HOME.length());
			File configFile = getFileInstance(fileName);
			long modifiedTime = configFile.lastModified();
			if(lastModified != modifiedTime){
				modified = true;
				lastModified = modifiedTime;
				readContent(configFile);
				return true;
			}else{
				modified = false;
				return false;
			}
		} finally{
			lock.readLock().unlock();
		}
	}

	/**
	 * Absolute names are used directly; relative names are looked up in the archive, whose result
	 * may be null and is caught by the existence check.
	 */
	private File getFileInstance(String fileName) throws FileNotFoundException, IOException {
		File configFile = new File(fileName);
		if(!configFile.isAbsolute() && getConfigDirPathArchive() != null){
			configFile = getConfigDirPathArchive().getFile(fileName);
			// full path used in the not-found message
			fileName = getConfigDirPathArchive().getArchiveUri()+File.separator+fileName;
		}
		if(configFile == null || (!configFile.exists()))
			throw new FileNotFoundException(fileName);
		
		return configFile;
	}
	
	/**
	 * Unlike the read lookup, there is no existence check here, and parent directories are created
	 * so the file can be written.
	 */
	private File getWriteFileInstance(String fileName) throws FileNotFoundException, IOException {
		File configFile = new File(fileName);
		
		if(!configFile.isAbsolute() && getConfigDirPathArchive() != null){
			configFile = getConfigDirPathArchive().getFile(fileName);
		}

		FileUtils.makeDirectories(configFile);
		return configFile;
	}
	
	public void setEncoding(String encoding){
		this.encoding = encoding;
	}
	
	/**
	 * The first line's character count sizes a byte sample from the start of the file; that sample
	 * gives a declared encoding, which the Unicode stream may replace. An empty file leaves the
	 * content as an empty string.
	 */
	private void readContent(File configFile) throws IOException {
		char[] readCharArray = new char[4096];
		StringBuffer sb = new StringBuffer();
		int length = 0;

		BufferedReader br = null;
		String firstLine = null;
		try {
			br = new BufferedReader(new FileReader(configFile));
			firstLine = br.readLine();
		} finally {
			if(br != null){
				br.close();
			}
		}
		if (firstLine == null) {
			content = "";
			return;
		}
		int arrayLength = firstLine.length();
		byte[] bomByteArray = new byte[arrayLength];

		FileInputStream fis = null;
		try {
			fis = new FileInputStream(configFile);
			fis.read(bomByteArray);
		} finally{
			if(fis != null){
				fis.close();
			}
		}

		Object[] encodingDesc = StringUtil.getEncodingAndXmlDecl(bomByteArray);
		String encoding = (String) encodingDesc[0];

		UnicodeInputStream uis = null;
		uis = new UnicodeInputStream(new FileInputStream(configFile), encoding);
		// When the stream reports no encoding, the field's current value, UTF-8 by default, is
		// kept; the result is stored so later writes reuse it.
		encoding = uis.getEncoding();
		if (encoding == null)
			encoding = this.encoding;

		setEncoding(encoding);

		InputStreamReader reader;
		try {
			reader = new InputStreamReader(uis, encoding);
		} catch (UnsupportedEncodingException e) {
			// The reader was never created, so the stream is closed here before the exception
			// propagates.
			uis.close();
			throw e;
		}
		try{
			while ((length = reader.read(readCharArray)) >= 0) {
				sb.append(readCharArray, 0, length);
			}
		}finally{
			reader.close();
		}

		content = sb
				.toString();
	}

	/**
	 * Content must be non-null; it is encoded with the stored encoding or, if that is null, the
	 * platform default.
	 */
	public void writeConfigFile() throws IOException  {		
		ReadWriteLock lock = getConfigLock(path);
		lock.writeLock().lock();
		try {
			modified = false;
			String fileName = path.substring(CONFIG_HOME.length());
			File configFile = null;
			try{
				configFile = getWriteFileInstance(fileName);
			}catch(FileNotFoundException e){
			}
			
			OutputStream outputStream = null;
			
			// A lookup that threw FileNotFoundException leaves the file null, so the entry is
			// written through the archive instead.
			if(configFile == null){
				outputStream = getConfigDirPathArchive().addEntry(fileName);
			}else{
				outputStream = new FileOutputStream(configFile);
			}
				
			try{
				byte [] bytes = null;
	
				if(encoding != null) {
					bytes = content.getBytes(encoding);
				} else {
					bytes = content.getBytes();
				}
				outputStream.write(bytes);
			}finally{
				outputStream.close();
			}
			// The timestamp is re-read after writing so a following readConfigFile sees no change
			// and returns false.
			configFile = getFileInstance(fileName);
			lastModified = configFile.lastModified();
		}finally{
			lock.writeLock().unlock();
		}
	}
	
	private FileArchive getConfigDirPathArchive() throws IOException{
		
		if(isLauncher){
			return FileArchiveFactory.openArchiveStatic(configArchivePath);
		}else{
			return EnvironmentCall.getConfigArchive();
		}
	}
	
	public void setModified(boolean modified) {
		this.modified = modified;
	}
	
	public boolean isModified() {
		return modified;
	}
	
	public String getEncoding(){
		return encoding;
	}
	
	/**
	 * Copies both volatile fields once so content and encoding are read together. Returns an empty
	 * string when content is null or hashing fails, and falls back to the platform default charset
	 * when the encoding is unsupported.
	 */
	public String getMD5String() {
		String md5 = "";

        String data = null;
        String encoding = null;

        data = this.content;
        encoding = this.encoding;

        if (data != null) {
            try {
                byte bytes[] = null;
                if (encoding != null)
                {
                	try { bytes = data.getBytes(encoding); } catch (UnsupportedEncodingException e) { }
                }
                if (bytes == null)
                    bytes = data.getBytes();

		try{
                	md5 = MD5Utility.getMD5String(bytes);
		}
		catch(Throwable t)
		{}
            } catch (Throwable e) {
            }
        }
        return md5;
	}
}
