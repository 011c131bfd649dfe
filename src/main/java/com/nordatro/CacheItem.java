package com.nordatro;

/**
 * One entry of the audio cache: where the downloaded file lies, its size, its status and whether
 * the cache must keep it.
 */
public class CacheItem {

	public enum Status
	{
		/**
		 * read parses these names with valueOf, so renaming a constant makes saved maps fail to
		 * load.
		 */
		QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
	}

	/**
	 * Empty means no file; eviction then deletes nothing.
	 */
	public String localPath = "";
	public int size;
	public Status status;
	public boolean pinned;

	/**
	 * An entry with no file, size or status, for URIs the cache does not know.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
