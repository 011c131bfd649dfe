/*
 * Keeps the app's audio cache, a map of entries keyed by URI. Downloads, saving the map and
 * loading it are handed to separate worker services started by intent, and their results come back
 * as local broadcasts that the four inner receivers turn into status updates and broadcasts of
 * this service's own. The active map sits in cache under currentName, and a static registry of
 * named maps lets other components fetch a map by name. activeCount, pendingDownloads and the
 * foreground notification go together: a queued download raises the count, and each end broadcast
 * lowers it. When the count reaches zero the service saves if anything changed and leaves the
 * foreground. savingName and loadingName keep a second save or load of the same name from starting
 * while one is still running.
 */
package com.nordatro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.nordatro.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheInterface
{
	/**
	 * Set in onCreate and used both to register the receivers and to send every broadcast, so
	 * nothing that broadcasts may run before onCreate.
	 */
	LocalBroadcastManager broadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Name of the cache file the active map belongs to, empty until a map is made current.
	 * SAVE_CACHE and LOAD_CACHE fall back to it, and download intents carry it so their broadcasts
	 * can be matched back to this map.
	 */
	private String currentName = "";
	
	/**
	 * Name a loader was started for and that has not reported back yet; startLoader will not start
	 * the same name again while it is set.
	 */
	private String loadingName;
	/**
	 * Name a saver was started for; saver broadcasts count only when their FILENAME equals it, and
	 * each of them empties it again.
	 */
	private String savingName;
	/**
	 * A load to run once the running save reports; AudioCacheSaverReceiver starts it on SAVED,
	 * CANCELLED or ERROR.
	 */
	private String pendingLoadName = "";
	
	/**
	 * Number of foreground jobs in progress. It goes up in startForegroundNotification, goes down
	 * as downloads end, and is clamped at 0.
	 */
	private int activeCount;
	
	/**
	 * isSaveNeeded compares the two times, so a change stamped after the last confirmed save means
	 * the map needs saving again.
	 */
	private long lastSaveTime;
	private long lastChangeTime;
	
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	
	/**
	 * Static, so the maps outlive this service instance and can be fetched by name through
	 * getRegisteredMap. It is created on first registerMap.
	 */
	private static Map<String, AudioCacheMap> caches = null;
	/**
	 * URIs whose download is under way. It is created on first add and set back to null once its
	 * last entry is removed, so every reader must check it for null.
	 */
	private Set<String> pendingDownloads;
	
	/**
	 * Turns the result of a deletion done inside the map into a DELETED broadcast, or into an
	 * ERROR broadcast with a localized message naming the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
	{
		@Override
		public final void onDeleteResult(String item, String localPath, boolean success)
		{
			if ( success )
			{
				broadcastDeleted(item, localPath);
			}
			else
			{
				broadcastErrorMessage(item, getString(R.string.unable_to_delete_file, localPath));
			}
		}
	};
	
	/**
	 * Created with the default size before onCreate runs; onCreate replaces it only when it is
	 * null or the shared EMPTY map.
	 */
	private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
	
	/**
	 * Optional extra listener; statusListener calls it after sending its own broadcast.
	 */
	private StatusListener listener;
	
	/**
	 * Attached to every map that becomes current. Stamping lastChangeTime here is what makes
	 * isSaveNeeded see status changes. Each change is then sent as a STATUS_CHANGE broadcast
	 * carrying the status name and the item.
	 */
	private StatusListener statusListener = new StatusListener()
	{
		@Override
		public final void onStatusChanged(String item, Status status)
		{
			lastChangeTime = System.currentTimeMillis();
			
			Intent intent = new Intent();
			intent.setAction("com.nordatro.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.nordatro.extra.STATUS", status.name());
			intent.putExtra("com.nordatro.extra.FILE", item);
			broadcastManager.sendBroadcast(intent);
			
			if ( listener != null )
			{
				listener.onStatusChanged(item, status);
			}
		}
	};
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Must come before the receiver registrations below, which use it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);		
		// Channels exist only from Android O on. The id audio_cache matches the one
		// getNotificationBuilder uses, and the channel is set to low importance with no
		// lock-screen display, badge, light or vibration.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
		{	
			NotificationChannel mChannel;
	
			mChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel),
												NotificationManager.IMPORTANCE_LOW);
			
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			mChannel.setShowBadge(false);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);
			notificationManager.createNotificationChannel(mChannel);	
		}
		
		if ( cache == null || cache == AudioCacheMap.EMPTY )
		{
			cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
		}
		// The map must carry this listener, or its status changes would neither stamp
		// lastChangeTime nor be broadcast.
		cache.statusListener = statusListener;
		
		// Each receiver is registered only while its field is null, and onDestroy unregisters it
		// and sets the field back to null, so it is never registered twice.
		if ( downloaderReceiver == null )
		{
			// Covers the five outcomes FileDownloader broadcasts; FileDownloaderReceiver tells
			// them apart by action.
			IntentFilter filter = new IntentFilter("com.nordatro.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.nordatro.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.nordatro.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.nordatro.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.nordatro.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if ( downloaderReceiver != null )
			{
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		
		if ( saverReceiver == null )
		{
			// AudioCacheSaverReceiver accepts these results only for the name in savingName, which
			// starts out empty here.
			IntentFilter filter = new IntentFilter("com.nordatro.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.nordatro.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.nordatro.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if ( saverReceiver != null )
			{
				broadcastManager.registerReceiver(saverReceiver, filter);
				savingName = "";
			}
		}
		
		if ( loaderReceiver == null )
		{
			// Covers both plain loads and merge-and-delete loads; AudioCacheLoaderReceiver tells
			// them apart by the MERGE_AND_DELETE extra.
			IntentFilter filter = new IntentFilter("com.nordatro.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.nordatro.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.nordatro.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.nordatro.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if ( loaderReceiver != null )
			{
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingName = "";
			}		
		}
		
		if ( updaterReceiver == null )
		{
			// The updater records downloads that belong to a cache file other than the current
			// one; its results settle the pending count.
			IntentFilter filter = new IntentFilter("com.nordatro.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.nordatro.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.nordatro.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if ( updaterReceiver != null )
			{
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}		
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Bound clients reach this instance and its public methods through the ServiceBinder that
		// wraps it.
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind when clients bind again after all of them
		// have unbound.
		return true;	// always rebind
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Dispatches on the intent action; each command maps onto one of the methods below.
		String action = intent.getAction(), item;
		if ( action.equals("com.nordatro.AudioCache.action.START") )
		{
			
		}
		else if ( action.equals("com.nordatro.AudioCache.action.SAVE_CACHE") )
		{
			item = intent.getStringExtra("com.nordatro.extra.FILENAME");
			// A missing or empty FILENAME falls back to currentName; if both are empty, startSaver
			// or startLoader ignores the empty name.
			if ( (item == null || item.length() == 0) && currentName != null && currentName.length() > 0 )
			{
				item = currentName;
			}
			
			// With ONLY_IF_CHANGED set, the save runs only when isSaveNeeded reports a change
			// since the last confirmed save.
			if ( !intent.getBooleanExtra("com.nordatro.extra.ONLY_IF_CHANGED", false) || isSaveNeeded() )
			{
				saveCache(item);
			}
		}
		else if ( action.equals("com.nordatro.AudioCache.action.LOAD_CACHE") )
		{
			item = intent.getStringExtra("com.nordatro.extra.FILENAME");
			if ( (item == null || item.length() == 0) && currentName != null && currentName.length() > 0 )
			{
				item = currentName;
			}
			startLoader(item);
		}
		else if ( action.equals("com.nordatro.AudioCache.action.SET_ITEM") )
		{
		}
		else if ( action.equals("com.nordatro.AudioCache.action.DOWNLOAD") )
		{
			// OVERWRITE and AUTOPLAY default to false when the extras are absent.
			startDownload(intent.getStringExtra("com.nordatro.extra.FROM_URI"), intent.getBooleanExtra("com.nordatro.extra.OVERWRITE", false), 
				intent.getBooleanExtra("com.nordatro.extra.AUTOPLAY", false), intent.getParcelableExtra("com.nordatro.extra.AUTOPLAY_INTENT"));
		}
		else if ( action.equals("com.nordatro.AudioCache.action.DELETE") )
		{
			deleteCache(intent.getStringExtra("com.nordatro.extra.FROM_URI"));
		}
		
		// The system will not recreate the service on its own after killing it.
		return START_NOT_STICKY;
	}

	/**
	 * Every call raises the count and posts the same notification id, so all downloads share one
	 * foreground notification.
	 */
	private void startForegroundNotification(Notification notification)
	{
		++activeCount;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Leaves the foreground and removes the notification only when the count reaches zero;
	 * clamping keeps an extra call from driving it negative.
	 */
	private void stopForegroundNotification()
	{
		--activeCount;
		if ( activeCount <= 0 )
		{
			activeCount = 0;
			stopForeground(true);
		}
	}
	
	/**
	 * Saves the active map under currentName, and only when something changed since the last
	 * confirmed save.
	 */
	private void saveIfChanged()
	{
		if ( isSaveNeeded() )
		{			
			startSaver(currentName, cache);
		}
	}

	private void saveCache(String item)
	{
		startSaver(item, cache);
	}

	/**
	 * Ignored for an empty name, a null map or a name already being saved. The map is registered
	 * before the saver starts because the saver finds it by name; savingName is set so the result
	 * can be matched.
	 */
	private void startSaver(String item, AudioCacheMap thiscache)
	{
		if ( item != null && item.length() > 0 && thiscache != null && !item.equals(savingName) )
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// the saver picks the map up from the registry by name
			registerMap(item, thiscache);
			intent.putExtra("com.nordatro.extra.FILENAME", item);
			savingName = item;
        	ContextCompat.startForegroundService(this, intent);
		}
	}
	
	/**
	 * Ignored for an empty name or the name already loading. Starting the name that was waiting in
	 * pendingLoadName also clears it, so the saver receiver will not start it a second time.
	 */
	final void startLoader(String item)
	{
		if ( item != null && item.length() > 0 && !item.equals(loadingName) )
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.nordatro.extra.FILENAME", item);
			loadingName = item;
			startService(intent);
			if ( item.equals(pendingLoadName) )
			{
				pendingLoadName = "";
			}
		}
	}

	/**
	 * A null map removes the name instead of storing it; a null or empty name is ignored.
	 */
	public static void registerMap(String name, AudioCacheMap map)
	{
		if ( name != null && name.length() > 0 )
		{
			if ( caches == null )
			{
				caches = new ConcurrentHashMap<>();
			}
			if ( caches != null )
			{
				if ( map != null )
				{
					caches.put(name, map);
				}
				else
				{
					caches.remove(name);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, when the registry does not exist yet, or when nothing
	 * is registered under the name.
	 */
	public static AudioCacheMap getRegisteredMap(String name)
	{
		AudioCacheMap map = null;
		if ( name != null && name.length() > 0 )
		{
			if ( caches != null )
			{
				map = caches.get(name);
			}
		}
		return map;
	}
	
	/**
	 * Asks the loader to load the named file with MERGE_AND_DELETE. It is skipped when the name is
	 * current or when preferences hold notfound_<name> as true; for the name a, the key read is
	 * notfound_a, which markNotFound sets.
	 */
	public final void loadAndMerge(String name)
	{
		if ( name.length() > 0 )
		{
			Intent intent;
			boolean notFound = false;
			if ( name.length() > 0 )
			{
				SharedPreferences settings = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
				if ( settings != null )
				{
					notFound = settings.getBoolean("notfound_" + name, false);
				}
			}
			if ( !notFound && !name.equals(currentName) )
			{
				intent = new Intent(this, AudioCacheLoader.class);					
				intent.putExtra("com.nordatro.extra.FILENAME", name);
				intent.putExtra("com.nordatro.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}
	
	/**
	 * Makes the named map current. When none is registered yet, a new map (holding the current
	 * entries when mergeCurrent is set) is registered and the loader is started; its LOADED
	 * broadcast then merges that map's entries into the loaded one.
	 */
	private void activateCache(String name, boolean mergeCurrent)
	{
		AudioCacheMap activeCache;
		
		activeCache = getRegisteredMap(name);
		
		// Nothing registered: a fresh map with the listeners attached becomes current. The
		// outgoing map is merged into it only when asked.
		if ( activeCache == null )
		{
			AudioCacheMap currentCache = cache;
			cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
			cache.statusListener = statusListener;
			if ( mergeCurrent && currentCache != null )
			{
				cache.merge(currentCache);
			}
			registerMap(name, cache);
			startLoader(name);
		}
		else
		{
			// Listeners are attached again because onDestroy clears them on every registered map.
			activeCache.deleteListener = deleteListener;
			activeCache.statusListener = statusListener;
			// Skipping the merge when both are the same object keeps a map from being merged into
			// itself.
			if ( mergeCurrent && cache != null && activeCache != cache )
			{
				activeCache.merge(cache);
			}
			cache = activeCache;
		}
		currentName = name;
	}
	
	public final void setCurrentCache(String name)
	{
		// A null name would throw here; callers pass a non-empty name.
		if ( name.length() > 0 )
		{
			if ( cache != null )
			{
				// Switching to the name already current changes nothing.
				if ( name.equals(currentName) )
				{
					return;
				}
				// With no current name the entries held so far have no file of their own, so they
				// are carried into the new map.
				if ( currentName == null || currentName.length() <= 0 )
				{
					activateCache(name, true);
					return;
				}
				// The outgoing map is registered and saved under its own name before switching;
				// the new map is then activated without merging. For example, going from a to b
				// registers and saves a, then activates b.
				registerMap(currentName, cache);
				saveCache(currentName);
			}
			activateCache(name, false);
		}
	}
	
	private boolean isSaveNeeded()
	{
		// For example, a change stamped at 5000 ms after a save confirmed at 4000 ms gives true;
		// once a later SAVED sets lastSaveTime to 6000 ms it gives false.
		return ( lastChangeTime > lastSaveTime );
	}
	
	/**
	 * A set, so reporting the same URI twice keeps a single entry.
	 */
	private void addPending(String name)
	{
		if ( pendingDownloads == null )
		{
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(name);
	}

	final boolean isPending(String name)
	{
		return ( pendingDownloads != null && name != null && pendingDownloads.contains(name) );
	}
	
	/**
	 * Plain download: does not overwrite a cached file, plays nothing when it finishes.
	 */
	public final boolean download(String uri)
	{
		return startDownload(uri, false, false, null);
	}

	/**
	 * Built once and reused. Content text and progress set by one caller stay on the builder for
	 * later builds unless a caller sets them again.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if ( notificationBuilder == null )
		{
			NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
			notificationBuilder = builder;
		}
		
		return notificationBuilder;
	}
	
	public final boolean startDownload(String uri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent)
	{
		String localPath;
		
		// A URI already under way returns true without a second notification or a second count.
		if ( isPending(uri) )
		{
			return true;
		}
		
		// The service goes to the foreground before any check; a cache hit, a failed network
		// check or an empty URI lowers activeCount again before returning.
		startForegroundNotification(getNotificationBuilder().setContentText("").build());
		
		if ( cache != null && uri != null && uri.length() > 0 )
		{
			// A cache hit counts only when the file still exists on disk; an entry whose file is
			// gone falls through and is downloaded again.
			if ( !overwrite && cache.isCached(uri) )
			{
				localPath = cache.getLocalPath(uri);
				File file = new File(localPath);
				if ( file.exists() )
				{
					// READY plus ALREADY_IN_CACHE tell listeners the file can be used as it is;
					// the count raised above is lowered again right away.
					cache.setStatus(uri, Status.READY);
					broadcastAlreadyInCache(uri, localPath);
					stopForegroundNotification();
					return true;
				}
			}
			// Without a network nothing is queued and false is returned.
			if ( NetworkChecker.isAvailable() )
			{
				// Marks the entry QUEUED, makes sure the cache directory exists, then creates and
				// stores the local path the downloader will write to.
				cache.setStatus(uri, Status.QUEUED);
				(new File(cache.getDirectory())).mkdirs();
				localPath = cache.createLocalPath(uri);
				cache.setLocalPath(uri, localPath);
				Intent intent = new Intent(this, FileDownloader.class);

				intent.putExtra("com.nordatro.extra.FROM_URI", uri);
				intent.putExtra("com.nordatro.extra.TO_PATH", cache.getLocalPath(uri));
				intent.putExtra("com.nordatro.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.nordatro.extra.AUTOPLAY", autoPlay);
				// The current cache name travels with the download, so the receiver can tell
				// whether a result belongs to this map.
				intent.putExtra("com.nordatro.extra.AUDIO_CACHE_FILENAME", currentName);
				intent.putExtra("com.nordatro.extra.TIMESTAMP", System.currentTimeMillis());
				if ( autoPlayIntent != null )
				{
					intent.putExtra("com.nordatro.extra.AUTOPLAY_INTENT", autoPlayIntent);
				}
				
				// The downloader always receives false here; the overwrite argument only decides
				// whether the cache check above is skipped.
				intent.putExtra("com.nordatro.extra.OVERWRITE", false);
				ArrayList<String> badTypes = new ArrayList<>();
				badTypes.add("text/html");
				intent.putStringArrayListExtra("com.nordatro.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
				startService(intent);
				// Recording the URI makes repeat calls return early and lets the end broadcasts
				// lower activeCount for it.
				addPending(uri);
				return true;
			}
		}
		
		// Reached for a null map, an empty URI or no network; the count raised above is lowered
		// before returning false.
		stopForegroundNotification();
		return false;
	}

	public final void cancelDownload(String uri)
	{
		// Only a download that is QUEUED or DOWNLOADING is cancelled; FileDownloaderReceiver then
		// handles the CANCELLED broadcast, which sets the status and settles the count.
		if ( cache != null && uri != null && uri.length() > 0 )
		{
			Status status = cache.getStatus(uri);
			if ( status == Status.QUEUED || status == Status.DOWNLOADING )
			{
				Intent intent = new Intent("com.nordatro.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.nordatro.extra.FROM_URI", uri);
				intent.putExtra("com.nordatro.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.nordatro.extra.AUDIO_CACHE_FILENAME", currentName);
				startService(intent);
			}
		}
	}

	/**
	 * Requires network availability as well as a cached entry. It returns true as soon as an entry
	 * is found, while the deletion itself runs in the background and reports through the callback.
	 */
	public final boolean deleteCache(final String uri)
	{
		String localPath;
		if ( cache != null && uri != null && uri.length() > 0 && NetworkChecker.isAvailable() )
		{
			if ( cache.isCached(uri) )
			{
				FileDeleter.DeleteCallback callback;
				localPath = cache.getLocalPath(uri);
				if ( localPath != null && localPath.length() > 0 )
				{
					File file = new File(localPath);
					if ( file.exists() )
					{
						// On success the entry is unpinned and set READY before DELETED is
						// broadcast; on failure only an ERROR broadcast is sent.
						callback = new FileDeleter.DeleteCallback()
						{
							@Override
							public final void onComplete(boolean success)
							{
								if ( success )
								{
									cache.setPinned(uri, false);
									cache.setStatus(uri, Status.READY);
									broadcastDeleted(uri, localPath);
								}
								else
								{
									broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, localPath));
								}
							}
						};
					
						FileDeleter fileDeleter = new FileDeleter(callback);
						fileDeleter.execute(localPath);
					}
					else
					{
						// The file is already gone, so the entry is unpinned and reset at once
						// with no broadcast.
						cache.setPinned(uri, false);
						cache.setStatus(uri, Status.READY);
					}
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Like the accessors below, it returns a default ("" here) instead of throwing when no map is
	 * held, as after onDestroy.
	 */
	public final String getCacheDirectory()
	{
		String cacheDirectory = "";
		if ( cache != null )
		{
			cacheDirectory = cache.getDirectory();
		}
		
		return cacheDirectory;
	}

	public final CacheItem getItem(String item)
	{
		CacheItem cacheItem;
		
		if ( cache != null )
		{
			cacheItem = cache.getItem(item);
		}
		else
		{
			// With no map, callers get CacheItem.empty() rather than null.
			cacheItem = CacheItem.empty();
		}
		
		return cacheItem;
	}
	
	public final boolean hasItem(String item)
	{
		boolean hasItem = false;
		
		if ( cache != null )
		{
			hasItem = cache.hasItem(item);
		}
		
		return hasItem;
	}

	public final boolean isCached(String item)
	{
		boolean doesExistLocally = false;
		
		if ( cache != null )
		{
			doesExistLocally = cache.isCached(item);
		}
		
		return doesExistLocally;
	}

	public final void setPinned(String key, boolean pinned)
	{
		if ( cache != null )
		{
			cache.setPinned(key, pinned);
		}
	}
	
	public final void setSize(String key, int size)
	{
		if ( cache != null )
		{
			cache.setSize(key, size);
		}
	}
	
	public final void setStatus(String item, Status status)
	{
		if ( cache != null )
		{
			cache.setStatus(item, status);
		}
	}
	
	public final void setSizeAndStatus(String item, int size, Status status)
	{
		if ( cache != null )
		{
			cache.setSizeAndStatus(item, size, status);
		}
	}

	public final String getLocalPath(String uri)
	{
		String localPath = "";
		
		if ( cache != null )
		{
			localPath = cache.getLocalPath(uri);
		}
		
		return localPath;
	}
	
	public final String getFileName(String uri)
	{
		String filename = "";
		
		if ( cache != null )
		{
			filename = cache.getFileName(uri);
		}
		
		return filename;
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * Receivers are unregistered first, so no worker result reaches this instance while it is
	 * being torn down.
	 */
	@Override
	public void onDestroy()
	{
		if ( downloaderReceiver != null )
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if ( saverReceiver != null )
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingName = "";
		}
		if ( loaderReceiver != null )
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingName =  "";
		}
		if ( updaterReceiver != null )
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		
		// Must run before cache is set to null: startSaver registers the map under currentName, so
		// the saver can still reach it afterwards.
		saveIfChanged();
		if ( cache != null )
		{
			// Detach the listeners of this map and, below, of every registered one, so no map kept
			// in the static registry calls into this destroyed service.
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		if ( caches != null )
		{
			for ( AudioCacheMap map : caches.values() )
			{
				map.statusListener = null;
				map.deleteListener = null;
			}
		}
		cache = null;
		super.onDestroy();
	}

	/**
	 * A broadcast is applied to the active map when its cache name equals currentName, or when the
	 * URI already has an entry in the active map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			String uri, localPath, item, text;
			boolean cachedItem, autoPlay;
			long progress, total;
			PendingIntent autoPlayIntent;
            
            item = intent.getStringExtra("com.nordatro.extra.AUDIO_CACHE_FILENAME");
            // True when the download was queued while the current cache was the one it was stamped
            // with.
            cachedItem = ( item != null && item.equals(currentName));
			
            // Tested on its own; the else-if chain that follows starts with DOWNLOADED.
            if ( "com.nordatro.FileDownloader.broadcast.DOWNLOADING".equals(action) )
			{
				uri = intent.getStringExtra("com.nordatro.extra.FROM_URI");
                if ( uri != null && uri.length() > 0 && (cachedItem || cache.hasItem(uri)) )
                {
                    localPath = intent.getStringExtra("com.nordatro.extra.TO_PATH");
                    cache.setStatus(uri, Status.DOWNLOADING);
                    // Recording the URI here makes its later end broadcast count as a download of
                    // this service.
                    addPending(uri);

                    Intent bcastIntent = new Intent();
                    bcastIntent.setAction("com.nordatro.AudioCache.broadcast.DOWNLOADING");
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bcastIntent.putExtra("com.nordatro.extra.FROM_URI", uri);
                    bcastIntent.putExtra("com.nordatro.extra.TO_PATH", localPath);
                    broadcastManager.sendBroadcast(bcastIntent);
                }
            }
                                    
			if ( "com.nordatro.FileDownloader.broadcast.DOWNLOADED".equals(action) )
			{
				uri = intent.getStringExtra("com.nordatro.extra.FROM_URI");
                if ( uri != null && uri.length() > 0 )
                {
                    if ( cachedItem || cache.hasItem(uri) )
                    {
                        localPath = intent.getStringExtra("com.nordatro.extra.TO_PATH");
                        cache.setPinned(uri, true);
                        // The entry is pinned and marked DOWNLOADED before anything else runs.
                        cache.setStatus(uri, Status.DOWNLOADED);
                        
                        autoPlay = intent.getBooleanExtra("com.nordatro.extra.AUTOPLAY", false);
                        // The PendingIntent supplied with the download is sent now; if it has been
                        // cancelled the exception is ignored.
                        if ( autoPlay )
                        {
                            autoPlayIntent = intent.getParcelableExtra("com.nordatro.extra.AUTOPLAY_INTENT");
                            if ( autoPlayIntent != null )
                            {
                                try
                                {
                                    autoPlayIntent.send();
                                }
                                catch ( PendingIntent.CanceledException ce )
                                {
                                    
                                }
                            }
                        }
						
						// valid is taken before the URI is removed, because after removal
						// isPending would report false.
						boolean valid = cachedItem || isPending(uri);
                        if ( pendingDownloads != null )
						{
							pendingDownloads.remove(uri);
							if ( pendingDownloads.isEmpty() )
							{
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(uri, localPath);
						
						if ( valid )
						{
							--activeCount;
							// activeCount stays up once for each download this service queued
							// and goes down when it ends; it is clamped at 0 so stray broadcasts
							// cannot push it negative.
							if ( activeCount <= 0 )
							{
								activeCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
                    }
					
					// the download belongs to another cache file, let the updater record it there
					if ( !cachedItem )
					{
						localPath = intent.getStringExtra("com.nordatro.extra.TO_PATH");
						
						if ( item != null && !item.isEmpty() && uri != null && !uri.isEmpty() && localPath != null && !localPath.isEmpty() )
						{
							Intent updateIntent = new Intent("com.nordatro.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if ( intent != null )
							{
								// Copying the downloader's extras carries AUTOPLAY and its
								// PendingIntent along with the rest.
								updateIntent.putExtras(intent.getExtras());
							}
							updateIntent.putExtra("com.nordatro.extra.AUDIO_CACHE_FILENAME", item);
							updateIntent.putExtra("com.nordatro.extra.KEY", uri);
							updateIntent.putExtra("com.nordatro.extra.PATH", localPath);

							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
                }
            }
            else if ( "com.nordatro.FileDownloader.broadcast.PROGRESS".equals(action) )
            {
                uri = intent.getStringExtra("com.nordatro.extra.FROM_URI");
                if ( uri != null && uri.length() > 0 && (cachedItem || cache.hasItem(uri)) )
                {
                    progress = intent.getLongExtra("com.nordatro.extra.PROGRESS_BYTES", 0);
                    total = intent.getLongExtra("com.nordatro.extra.TOTAL_BYTES", 0);
                    localPath = intent.getStringExtra("com.nordatro.extra.TO_PATH");
                    
                    // The notification shows only the file name: for /data/x/song.mp3 the last '/'
                    // gives song.mp3, and a path with neither separator is shown whole.
                    text = "";
                    if ( localPath != null )
                    {
                        int loc;
                        loc = localPath.lastIndexOf('/');
                        if ( loc < 0 )
                        {
                            loc = localPath.lastIndexOf('\\');
                        }
                        if ( loc >= 0 )
                        {
                            text = localPath.substring(loc+1);
                        }
                        else
                        {
                            text = localPath;
                        }
                    }
                    // Byte counts are narrowed to int for the progress bar, which is posted under
                    // the foreground id so it updates the same notification.
                    Notification notification = getNotificationBuilder().setContentText(text).setProgress((int)total, (int)progress, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ( "com.nordatro.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                uri = intent.getStringExtra("com.nordatro.extra.FROM_URI");
                if ( uri != null && uri.length() > 0 && (cachedItem || cache.hasItem(uri) ) )
                {
                    // The status is always updated, but the count falls only for a download this
                    // service counted.
                    cache.setStatus(uri, Status.CANCELLED);
					boolean valid = cachedItem || isPending(uri);
                    if ( valid )
					{
						if ( pendingDownloads != null )
						{
							pendingDownloads.remove(uri);
							if ( pendingDownloads.isEmpty() )
							{
								pendingDownloads = null;
							}
						}
                        --activeCount;
						if ( activeCount <= 0 )
						{
							activeCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
                    }
				}
            }
            else if ( "com.nordatro.FileDownloader.broadcast.ERROR".equals(action) )
            {
                uri = intent.getStringExtra("com.nordatro.extra.FROM_URI");
                if ( uri != null && uri.length() > 0 && (cachedItem || cache.hasItem(uri) ) )
                {
                    cache.setStatus(uri, Status.ERROR);
					
					// The downloader's own message is passed on when present; otherwise a generic
					// ERROR with an empty FILE is sent.
					text = intent.getStringExtra("com.nordatro.extra.ERROR_MESSAGE");
					if ( text != null && text.length() > 0 )
					{
						Intent bcastIntent = new Intent();
						bcastIntent.setAction("com.nordatro.AudioCache.broadcast.ERROR");
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						bcastIntent.putExtra("com.nordatro.extra.ERROR_MESSAGE", text);
						bcastIntent.putExtra("com.nordatro.extra.FILE", uri);
						broadcastManager.sendBroadcast(bcastIntent);
					}
					else
					{
						broadcastError();
					}
					
					boolean valid = cachedItem || isPending(uri);
                    if ( valid )
					{
						if ( pendingDownloads != null )
						{
							pendingDownloads.remove(uri);
							if ( pendingDownloads.isEmpty() )
							{
								pendingDownloads = null;
							}
						}
                        --activeCount;
						if ( activeCount <= 0 )
						{
							activeCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
                    }
                }
            }
		}
	}	
	
	/**
	 * Results count only for the name in savingName, so broadcasts for any other name are ignored.
	 * Only SAVED moves lastSaveTime forward; each of the three outcomes frees savingName and
	 * starts the deferred load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String item;
			
			if ( "com.nordatro.AudioCacheSaver.broadcast.SAVED".equals(action) )
			{
				item = intent.getStringExtra("com.nordatro.extra.FILENAME");
				if ( item != null && item.equals(savingName) )
				{
					// Stamping the save time makes isSaveNeeded false until the next status
					// change.
					lastSaveTime = System.currentTimeMillis();

					Intent bcastIntent = new Intent();
					bcastIntent.setAction("com.nordatro.AudioCache.broadcast.SAVED");
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bcastIntent.putExtra("com.nordatro.extra.FILENAME", item);
					broadcastManager.sendBroadcast(bcastIntent);
					savingName = "";
					if ( pendingLoadName != null && pendingLoadName.length() > 0 )
					{
						startLoader(pendingLoadName);
						pendingLoadName = "";
					}
				}
			}
			else if ( "com.nordatro.AudioCacheSaver.broadcast.CANCELLED".equals(action) )
			{
				item = intent.getStringExtra("com.nordatro.extra.FILENAME");
				if ( item != null && item.equals(savingName) )
				{
					broadcastCancelled(item);
					savingName = "";
					if ( pendingLoadName != null && pendingLoadName.length() > 0 )
					{
						startLoader(pendingLoadName);
						pendingLoadName = "";
					}
				}
			}
			else if ( "com.nordatro.AudioCacheSaver.broadcast.ERROR".equals(action) )
			{
				item = intent.getStringExtra("com.nordatro.extra.FILENAME");
				if ( item != null && item.equals(savingName) )
				{
					broadcastError();
					savingName = "";
					if ( pendingLoadName != null && pendingLoadName.length() > 0 )
					{
						startLoader(pendingLoadName);
						pendingLoadName = "";
					}
				}
			}
		}		
	}

	/**
	 * LOADED with MERGE_AND_DELETE folds another cache file into the active map; a plain LOADED
	 * applies only when the file is still the current one.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			String item;
			AudioCacheMap thiscache;
			File file;
			
			if ( "com.nordatro.AudioCacheLoader.broadcast.LOADED".equals(action) )
			{	
				item = intent.getStringExtra("com.nordatro.extra.FILENAME");
				if ( item != null && item.length() > 0 )
				{				
					boolean success = false;
					if ( intent.getBooleanExtra("com.nordatro.extra.MERGE_AND_DELETE", false) )
					{
						// merge the loaded map into the current one, then drop its file
						if ( item.length() > 0 && !item.equals(currentName) )
						{
							// The loaded map registered under the item becomes the active map. The
							// current entries are merged into it, and it is registered under
							// currentName.
							thiscache = getRegisteredMap(item);
							if ( thiscache != null )
							{
								if ( thiscache != null )
								{
									thiscache.deleteListener = deleteListener;
									thiscache.statusListener = statusListener;
									if ( thiscache != cache &&  cache != null )
									{
										thiscache.merge(cache);
									}
									cache = thiscache;
									registerMap(currentName, cache);					
								}
								
								// The source file sits in the app's private files directory under
								// the item name; the deletion result is not checked.
								file = getFileStreamPath(item);
								final String filePath = file.getAbsolutePath();
								if ( file.exists() )
								{
									FileDeleter.DeleteCallback callback;
									
									callback = new FileDeleter.DeleteCallback()
									{
										@Override
										public final void onComplete(boolean success)
										{
										}
									};
								
									FileDeleter fileDeleter = new FileDeleter(callback);
									fileDeleter.execute(filePath);
								}

								// Marking the name not found stops loadAndMerge from asking for it
								// again, and it is removed from the registry under its old name.
								markNotFound(AudioCacheService.this, item);
								if ( item.length() > 0 && caches != null )
								{
									caches.remove(item);
								}
								success = true;
							}
						}
						
						if ( success )
						{
							// Bumping the change time makes the merged map count as unsaved, so
							// the next saveIfChanged writes it.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(item);					
						}
					}
					else
					{
						if ( item.equals(currentName) )
						{
							// Makes the loaded map current and merges the entries gathered before
							// the load finished into it.
							activateCache(item, true);
							if ( item.equals(pendingLoadName) )
							{
								pendingLoadName = "";
							}
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(item);
							loadingName = "";
						}
					}
				}
			}
			else if ( "com.nordatro.AudioCacheLoader.broadcast.CANCELLED".equals(action) )
			{
				item = intent.getStringExtra("com.nordatro.extra.FILENAME");
				if ( item != null && item.equals(loadingName) )
				{
					broadcastCancelled(item);
					loadingName =  "";
				}
			}
			else if ( "com.nordatro.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action) )
			{
				item = intent.getStringExtra("com.nordatro.extra.FILENAME");
				// For a merge load, a missing file is only recorded so the name is skipped from
				// then on; for a plain load, an error is broadcast when the name matches
				// loadingName.
				if ( intent.getBooleanExtra("com.nordatro.extra.MERGE_AND_DELETE", false) )
				{
					markNotFound(AudioCacheService.this, item);
				}
				else if ( item != null && item.equals(loadingName) )
				{
					broadcastError();
					loadingName =  "";
				}
			}
			else if ( "com.nordatro.AudioCacheLoader.broadcast.ERROR".equals(action) )
			{
				item = intent.getStringExtra("com.nordatro.extra.FILENAME");
				// Errors from merge loads pass silently; plain loads report them when the name
				// matches loadingName.
				if ( !intent.getBooleanExtra("com.nordatro.extra.MERGE_AND_DELETE", false) )
				{
					if ( item != null && item.equals(loadingName) )
					{
						broadcastError();
						loadingName =  "";
					}
				}
			}
		}		
	}		

	/**
	 * Results for downloads recorded in another cache file. Each outcome lowers the count only
	 * when the key is still pending here.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			String key, localPath;
            PendingIntent autoPlayIntent;
			
			if ( "com.nordatro.AudioCacheUpdater.broadcast.SAVED".equals(action) )
			{
				key = intent.getStringExtra("com.nordatro.extra.KEY");
				if ( key != null && key.length() > 0 )
				{
					localPath = intent.getStringExtra("com.nordatro.extra.PATH");
                    
                    // The PendingIntent carried with the extras is sent; a cancelled one is
                    // ignored.
                    if ( intent.getBooleanExtra("com.nordatro.extra.AUTOPLAY", false) )
                    {
                        autoPlayIntent = intent.getParcelableExtra("com.nordatro.extra.AUTOPLAY_INTENT");
                        if ( autoPlayIntent != null )
                        {
                            try
                            {
                                autoPlayIntent.send();
                            }
                            catch ( PendingIntent.CanceledException ce )
                            {
                                
                            }
                        }                        
                    }
					
					if ( isPending(key) )
					{
						if ( pendingDownloads != null )
						{
							pendingDownloads.remove(key);
							if ( pendingDownloads.isEmpty() )
							{
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, localPath);
						--activeCount;
						if ( activeCount <= 0 )
						{
							activeCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
					{
						// A download that is not pending here is still announced, but it is not
						// counted.
						broadcastDownloaded(key, localPath);
					}
				}
			}
			else if ( "com.nordatro.AudioCacheUpdater.broadcast.CANCELLED".equals(action) )
			{
				key = intent.getStringExtra("com.nordatro.extra.KEY");
				if ( key != null && key.length() > 0 )
				{
					if ( isPending(key) )
					{
						if ( pendingDownloads != null )
						{
							pendingDownloads.remove(key);
							if ( pendingDownloads.isEmpty() )
							{
								pendingDownloads = null;
							}
						}
						
						--activeCount;
						if ( activeCount <= 0 )
						{
							activeCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ( "com.nordatro.AudioCacheUpdater.broadcast.ERROR".equals(action) )
			{
				key = intent.getStringExtra("com.nordatro.extra.KEY");
				if ( key != null && key.length() > 0 )
				{
					if ( isPending(key) )
					{
						if ( pendingDownloads != null )
						{
							pendingDownloads.remove(key);
							if ( pendingDownloads.isEmpty() )
							{
								pendingDownloads = null;
							}
						}
						--activeCount;
						if ( activeCount <= 0 )
						{
							activeCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}		
	}		
		
		
	/**
	 * Static and takes a Context, so it reads only its arguments. apply() writes the preference in
	 * the background; loadAndMerge reads the same notfound_ key.
	 */
	private static void markNotFound(Context context, String item)
	{
		if ( item != null && item.length() > 0 )
		{
			SharedPreferences settings = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if ( settings != null )
			{
				SharedPreferences.Editor editor = settings.edit();
				if ( editor != null )
				{
					editor.putBoolean("notfound_" + item, true);
					editor.apply();
				}
			}
		}
	}
	
    /**
     * The size passed to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize()
    {
        return 1024;
    }
	
    /**
     * Like all the helpers below, sends through the local manager only, with the default category
     * that the receivers' filters expect.
     */
    final void broadcastDownloaded(String key, String localPath)
	{
		Intent bcastIntent = new Intent();
		bcastIntent.setAction("com.nordatro.AudioCache.broadcast.DOWNLOADED");
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra("com.nordatro.extra.FROM_URI", key);
		bcastIntent.putExtra("com.nordatro.extra.TO_PATH", localPath);
		broadcastManager.sendBroadcast(bcastIntent);
    }
    
	/**
	 * Sent when startDownload finds the file already on disk instead of downloading it.
	 */
	private  void broadcastAlreadyInCache(String uri, String localPath)
    {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction("com.nordatro.AudioCache.broadcast.ALREADY_IN_CACHE");
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra("com.nordatro.extra.FROM_URI", uri);
        bcastIntent.putExtra("com.nordatro.extra.TO_PATH", localPath);
        broadcastManager.sendBroadcast(bcastIntent);
        
    }
    
    final void broadcastLoaded(String item)
	{
		Intent bcastIntent = new Intent();
		bcastIntent.setAction("com.nordatro.AudioCache.broadcast.LOADED");
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra("com.nordatro.extra.FILENAME", item);
		broadcastManager.sendBroadcast(bcastIntent);
	}
	
	final void broadcastCancelled(String item)
	{
		Intent bcastIntent = new Intent();
		bcastIntent.setAction("com.nordatro.AudioCache.broadcast.CANCELLED");
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra("com.nordatro.extra.FILENAME", item);
		broadcastManager.sendBroadcast(bcastIntent);
	}
	
	final void broadcastDeleted(String uri, String localPath)
	{
		Intent bcastIntent = new Intent();
		bcastIntent.setAction("com.nordatro.AudioCache.broadcast.DELETED");
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra("com.nordatro.extra.FROM_URI", uri);
		bcastIntent.putExtra("com.nordatro.extra.TO_PATH", localPath);
		broadcastManager.sendBroadcast(bcastIntent);
	}
	
	final void broadcastError()
	{
		Intent bcastIntent = new Intent();
		bcastIntent.setAction("com.nordatro.AudioCache.broadcast.ERROR");
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// FILE is empty, so listeners cannot tie this error to a particular item.
		bcastIntent.putExtra("com.nordatro.extra.FILE", "");
		broadcastManager.sendBroadcast(bcastIntent);
	}

	/**
	 * Same action as broadcastError, but it names the item and carries a message.
	 */
	final void broadcastErrorMessage(String uri, String errorMessage)
	{
		Intent bcastIntent = new Intent();
		bcastIntent.setAction("com.nordatro.AudioCache.broadcast.ERROR");
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra("com.nordatro.extra.ERROR_MESSAGE", errorMessage);
		bcastIntent.putExtra("com.nordatro.extra.FILE", uri);
		broadcastManager.sendBroadcast(bcastIntent);
	}
}
