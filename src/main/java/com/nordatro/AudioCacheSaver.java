package com.nordatro;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app's files folder under that name and
 * answers with SAVED or ERROR. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService
{
	/**
	 * Shared with AudioCacheUpdater, so both services post one notification.
	 */
	static final int NOTIFICATION_ID = 2;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * The notification of a foreground service of the cache, on the audio_cache channel.
	 */
	static Notification createNotification(Context context)
	{
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Called on every start, before the request is queued for onHandleIntent.
		startForeground(NOTIFICATION_ID, createNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String name = intent.getStringExtra("com.nordatro.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getRegisteredMap(name);
		// Also ERROR when no map is registered under the name; nothing is written then.
		String action = "com.nordatro.AudioCacheSaver.broadcast.ERROR";
		if ( map != null )
		{
			try
			{
				// write holds the map's lock, so changes to the map wait until the file is
				// written.
				map.write(getFileStreamPath(name));
				action = "com.nordatro.AudioCacheSaver.broadcast.SAVED";
			}
			catch ( IOException ioe )
			{
				ioe.printStackTrace();
			}
		}
		Intent bcastIntent = new Intent(action);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Only FILENAME comes back; MERGE_AND_DELETE is not passed on here.
		bcastIntent.putExtra("com.nordatro.extra.FILENAME", name);
		LocalBroadcastManager.getInstance(this).sendBroadcast(bcastIntent);
	}
}
