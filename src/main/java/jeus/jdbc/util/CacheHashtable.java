package jeus.jdbc.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cache of at most a given number of entries; when it is full, putting an entry drops the one
 * used least recently.
 */
public class CacheHashtable extends LinkedHashMap<String, Object> {
	private static final long serialVersionUID = 3862106530014419352L;

	private final int maxSize;

	public CacheHashtable(int maxSize) {
		super(16, 0.75f, true);
		this.maxSize = maxSize;
	}

	public int getMaxSize() {
		return maxSize;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<String, Object> eldest) {
		return size() > maxSize;
	}
}
