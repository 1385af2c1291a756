package jeus.util;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 *    주기적으로 파일의 변경 여부를 체크하여 컨슈머에게 통보해주는 ScheduleTask.
 *    FileMonitorTask 가 실행되면 내부의 리스트를 체크하여 파일이 변경된 경우에
 *    컨슈머(FileMonitor)의 콜백함수를 호출하여 통보한다.
 */
public class FileMonitorTask extends ScheduleTask {
	private HashMap<File, Long> fileMap = new HashMap<File, Long>();
	private FileMonitor monitor;


	public FileMonitorTask(Collection<String> checkFileList, FileMonitor monitor) {
		this.monitor = monitor;
		
		for (String fileName : checkFileList) {
			File f  = new File(fileName);
			fileMap.put(f, new Long(f.lastModified()));
		}
	}

	/**
	 * fileMap의 변경 여부를 체크하고 컨슈머 클라스의 콜백함수를 호출한다.
	 */
	public void run() {
		try {
			Iterator iterator = fileMap.entrySet().iterator();
				
			while (iterator.hasNext()) {
				Map.Entry entry = (Map.Entry) iterator.next();
				File f = (File) entry.getKey();
				long modified = ((Long) entry.getValue()).longValue();
				long lastModified = f.lastModified();

				// A file that is missing reads as 0, so deleting or creating a file also counts as
				// a change.
				if (lastModified != modified) {
					// Replacing the value of an existing key is not a structural change, so the
					// iteration goes on without ConcurrentModificationException.
					fileMap.put(f, new Long(lastModified));
					
					monitor.fileChanged(f);
				}
			}

		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}
