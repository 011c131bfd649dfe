/*
 * Loads a saved cache map in the background and reports the outcome by local broadcast.
 * onHandleIntent reads the file named by FILENAME into a new map and registers that map with
 * AudioCacheService only when the read succeeds. It then sends the result with the name and the
 * MERGE_AND_DELETE flag (false when absent) passed back.
 */
package com.nordatro;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache map saved under FILENAME in the app's files folder, registers it under that
 * name and answers with LOADED, FILE_NOT_FOUND or ERROR, passing MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String name = intent.getStringExtra("com.nordatro.extra.FILENAME");
		File file = getFileStreamPath(name);
		String action = "com.nordatro.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		if ( file.exists() )
		{
			// The map has no delete listener, so if the file holds more entries than the default
			// size, entries evicted during the read lose their files without any report.
			AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
			try
			{
				map.read(file);
				AudioCacheService.registerMap(name, map);
				action = "com.nordatro.AudioCacheLoader.broadcast.LOADED";
			}
			catch ( IOException ioe )
			{
				ioe.printStackTrace();
				action = "com.nordatro.AudioCacheLoader.broadcast.ERROR";
			}
		}
		Intent bcastIntent = new Intent(action);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra("com.nordatro.extra.FILENAME", name);
		bcastIntent.putExtra("com.nordatro.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.nordatro.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(bcastIntent);
	}
}
