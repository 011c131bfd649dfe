/*
 * Keeps cache entries by URI with least-recently-used eviction, and saves and restores them as
 * JSON. Each accessor of the entries locks the map. Reads through get count as use and move an
 * entry to the most recent end, while hasItem's containsKey does not. The private put is the one
 * way entries are added, so the capacity rule applies to setters, merge and read alike. setStatus
 * reports to statusListener, and an eviction reports to deleteListener.
 */
package com.nordatro;

import android.net.Uri;
import android.os.Environment;

import com.nordatro.CacheItem.Status;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map of audio URIs to cache entries, holding at most capacity entries: adding one more drops the
 * least recently used entry that is not pinned and deletes its file.
 */
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onDeleteResult(String item, String localPath, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public StatusListener statusListener;
	public DeleteListener deleteListener;

	private final int capacity;
	/**
	 * Built from the external storage folder when the map is created; createLocalPath places every
	 * file here.
	 */
	private final String directory = new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
	/**
	 * In access order, so the first entry is the least recently used one.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

	public AudioCacheMap(int capacity, DeleteListener deleteListener)
	{
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	/**
	 * Puts the other map's entries into this one, replacing entries with the same URI.
	 */
	public final void merge(AudioCacheMap other)
	{
		ArrayList<Map.Entry<String, CacheItem>> entries;
		// The snapshot is taken under other's lock, and that lock is released before this one is
		// taken, so the two are never held together. Entries are replayed in other's order, so its
		// most recent ones end up most recent here, and both maps then hold the same CacheItem
		// objects.
		synchronized ( other )
		{
			entries = new ArrayList<>(other.items.entrySet());
		}
		synchronized ( this )
		{
			for ( Map.Entry<String, CacheItem> entry : entries )
			{
				put(entry.getKey(), entry.getValue());
			}
		}
	}

	public final synchronized boolean isCached(String key)
	{
		CacheItem item = items.get(key);
		// Only DOWNLOADED and READY count; a queued, downloading or failed entry is known to the
		// map but not cached.
		return item != null && (item.status == Status.DOWNLOADED || item.status == Status.READY);
	}

	public final synchronized boolean hasItem(String key)
	{
		return items.containsKey(key);
	}

	public final synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		// An unknown key gets a blank item that is not stored, so callers never get null: its
		// localPath is empty and its status null.
		return item != null ? item : CacheItem.empty();
	}

	public final synchronized Status getStatus(String key)
	{
		return getItem(key).status;
	}

	public final synchronized String getLocalPath(String key)
	{
		return getItem(key).localPath;
	}

	public final void setStatus(String key, Status status)
	{
		// obtain adds the key when it is missing, which may evict another entry. The listener is
		// called after the lock is released.
		synchronized ( this )
		{
			obtain(key).status = status;
		}
		if ( statusListener != null )
		{
			statusListener.onStatusChanged(key, status);
		}
	}

	public final synchronized void setPinned(String key, boolean pinned)
	{
		obtain(key).pinned = pinned;
	}

	public final synchronized void setSize(String key, int size)
	{
		obtain(key).size = size;
	}

	public final void setSizeAndStatus(String key, int size, Status status)
	{
		setSize(key, size);
		setStatus(key, status);
	}

	public final synchronized void setLocalPath(String key, String localPath)
	{
		obtain(key).localPath = localPath;
	}

	/**
	 * The cache folder plus the file name taken from the URI.
	 */
	public final String createLocalPath(String uri)
	{
		return new File(directory, getFileName(uri)).getPath();
	}

	public final String getFileName(String uri)
	{
		return Uri.parse(uri).getLastPathSegment();
	}

	public final String getDirectory()
	{
		return directory;
	}

	private CacheItem obtain(String key)
	{
		CacheItem item = items.get(key);
		if ( item == null )
		{
			item = new CacheItem();
			put(key, item);
		}
		return item;
	}

	private void put(String key, CacheItem item)
	{
		// Replacing an existing key never evicts. With capacity 2 holding a and b, where a is
		// least recent, adding c drops a; if a is pinned, b goes instead.
		if ( !items.containsKey(key) && items.size() >= capacity )
		{
			removeLeastRecentlyUsed();
		}
		items.put(key, item);
	}

	private void removeLeastRecentlyUsed()
	{
		// Removes the first unpinned entry from the least recent end and returns at once, so
		// iteration never continues over the changed map. When every entry is pinned, nothing is
		// removed and the map grows past capacity.
		for ( Map.Entry<String, CacheItem> entry : items.entrySet() )
		{
			if ( !entry.getValue().pinned )
			{
				items.remove(entry.getKey());
				String localPath = entry.getValue().localPath;
				// An empty path means no file was recorded, so nothing is deleted or reported.
				if ( localPath.length() > 0 )
				{
					File file = new File(localPath);
					// A file that is already gone counts as deleted.
					boolean success = file.delete() || !file.exists();
					if ( deleteListener != null )
					{
						deleteListener.onDeleteResult(entry.getKey(), localPath, success);
					}
				}
				return;
			}
		}
	}

	/**
	 * Writes the entries, least recently used first, as a JSON array of objects with the fields
	 * key, localPath, size, status and pinned.
	 */
	final synchronized void write(File file) throws IOException
	{
		JSONArray array = new JSONArray();
		try
		{
			for ( Map.Entry<String, CacheItem> entry : items.entrySet() )
			{
				CacheItem item = entry.getValue();
				// A null status is put as null, which org.json leaves out of the object; read
				// turns the missing field back into null.
				array.put(new JSONObject().put("key", entry.getKey()).put("localPath", item.localPath)
						.put("size", item.size).put("status", item.status == null ? null : item.status.name())
						.put("pinned", item.pinned));
			}
		}
		catch ( JSONException je )
		{
			throw new IOException(je);
		}
		try ( OutputStream out = new FileOutputStream(file) )
		{
			out.write(array.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Adds the entries that write stored in the file.
	 */
	final synchronized void read(File file) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try ( InputStream in = new FileInputStream(file) )
		{
			byte[] buffer = new byte[8192];
			int count;
			while ( (count = in.read(buffer)) > 0 )
			{
				bytes.write(buffer, 0, count);
			}
		}
		try
		{
			JSONArray array = new JSONArray(bytes.toString("UTF-8"));
			for ( int i = 0; i < array.length(); i++ )
			{
				JSONObject object = array.getJSONObject(i);
				CacheItem item = new CacheItem();
				item.localPath = object.optString("localPath");
				item.size = object.optInt("size");
				String status = object.optString("status");
				// An unknown status name makes valueOf throw, and that becomes an IOException
				// below; entries added before the bad one stay in the map.
				item.status = status.length() > 0 ? Status.valueOf(status) : null;
				item.pinned = object.optBoolean("pinned");
				// Adding through put replays the saved order, least recent first, which restores
				// recency. Example with capacity 1: entries a then b leave only b, and a's file is
				// deleted unless a is pinned.
				put(object.getString("key"), item);
			}
		}
		catch ( JSONException | IllegalArgumentException e )
		{
			throw new IOException(e);
		}
	}
}
