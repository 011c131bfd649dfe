package com.nordatro;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.nordatro.CacheItem.Status;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY downloaded to PATH) in the saved map of the cache named by
 * AUDIO_CACHE_FILENAME and answers with SAVED or ERROR, carrying every extra it was given. Started
 * as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.createNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String name = intent.getStringExtra("com.nordatro.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.nordatro.extra.KEY");
		File file = getFileStreamPath(name);
		String action = "com.nordatro.AudioCacheUpdater.broadcast.ERROR";
		// A map still registered under the name is newer than its file.
		AudioCacheMap map = AudioCacheService.getRegisteredMap(name);
		try
		{
			if ( map == null )
			{
				// A map built here is never registered; the change reaches only the file.
				map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				// A missing file starts from an empty map.
				if ( file.exists() )
				{
					map.read(file);
				}
			}
			map.setLocalPath(key, intent.getStringExtra("com.nordatro.extra.PATH"));
			// Pinned so later evictions never drop the finished download.
			map.setPinned(key, true);
			// On a registered map this also calls its status listener.
			map.setStatus(key, Status.DOWNLOADED);
			map.write(file);
			action = "com.nordatro.AudioCacheUpdater.broadcast.SAVED";
		}
		catch ( IOException ioe )
		{
			ioe.printStackTrace();
		}
		Intent bcastIntent = new Intent(action);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every request extra, KEY and PATH included, comes back so receivers can tell which
		// download was recorded.
		bcastIntent.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(bcastIntent);
	}
}
