package com.nordatro;

/**
 * Told of every status change of a cache entry.
 */
public interface StatusListener
{
	/**
	 * Called once for each change, with the entry's key and its new status.
	 */
	void onStatusChanged(String item, CacheItem.Status status);
}
