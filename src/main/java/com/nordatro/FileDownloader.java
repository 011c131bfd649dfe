/*
 * Downloads a file over HTTP to a local path and reports each step as a local broadcast that
 * repeats the request's extras. Requests run one at a time on the worker thread. Cancel requests
 * are recorded in onStartCommand on the main thread, so a running download sees them. A download
 * sends DOWNLOADING, then PROGRESS after each chunk, and ends with DOWNLOADED, CANCELLED or ERROR.
 */
package com.nordatro;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on a worker thread, and reports each step
 * as a local broadcast that carries the request's extras back.
 */
public class FileDownloader extends IntentService
{
	private static final String ACTION_CANCEL = "com.nordatro.FileDownloader.action.CANCEL";
	private static final String BROADCAST_PREFIX = "com.nordatro.FileDownloader.broadcast.";

	/**
	 * Time of the last cancel of each URI; requests made up to then are cancelled. Written on the
	 * main thread while the worker thread downloads.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	private LocalBroadcastManager broadcastManager;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Handled here, since the worker thread is busy with the download to be cancelled.
		if ( intent != null && ACTION_CANCEL.equals(intent.getAction()) )
		{
			// A cancel without TIMESTAMP uses the current time, so it cancels every request for
			// that URI made up to now.
			cancelTimes.put(intent.getStringExtra("com.nordatro.extra.FROM_URI"),
					intent.getLongExtra("com.nordatro.extra.TIMESTAMP", System.currentTimeMillis()));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if ( intent == null || ACTION_CANCEL.equals(intent.getAction()) )
		{
			return;
		}
		String uri = intent.getStringExtra("com.nordatro.extra.FROM_URI");
		File file = new File(intent.getStringExtra("com.nordatro.extra.TO_PATH"));
		// A request cancelled while still queued ends before any network use.
		if ( isCancelled(intent) )
		{
			broadcast("CANCELLED", intent);
			return;
		}
		// Unless OVERWRITE is set, an existing file counts as done and no connection is made.
		if ( file.exists() && !intent.getBooleanExtra("com.nordatro.extra.OVERWRITE", false) )
		{
			broadcast("DOWNLOADED", intent);
			return;
		}
		broadcast("DOWNLOADING", intent);
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
			String accept = intent.getStringExtra("com.nordatro.extra.ACCEPT_HEADER");
			if ( accept != null )
			{
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Status 400 and above ends with ERROR before the file is opened.
			if ( code >= 400 )
			{
				broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			// Only the type before any parameters is compared, so "audio/mpeg; charset=x" matches
			// "audio/mpeg".
			String mimeType = connection.getContentType() == null ? "" : connection.getContentType().split(";")[0].trim();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.nordatro.extra.UNACCEPTABLE_MIME_TYPES");
			if ( unacceptable != null && unacceptable.contains(mimeType) )
			{
				broadcastError(intent, "Unacceptable MIME type " + mimeType);
				return;
			}
			// Is -1 when the server gives no length, and PROGRESS then carries -1 as TOTAL_BYTES.
			long total = connection.getContentLengthLong();
			long progress = 0;
			try ( InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file) )
			{
				byte[] buffer = new byte[65536];
				int count;
				while ( (count = in.read(buffer)) > 0 )
				{
					// Checked after each read and before writing, so the chunk read after a cancel
					// is never written.
					if ( isCancelled(intent) )
					{
						break;
					}
					out.write(buffer, 0, count);
					progress += count;
					Intent progressIntent = new Intent();
					progressIntent.putExtra("com.nordatro.extra.PROGRESS_BYTES", progress);
					progressIntent.putExtra("com.nordatro.extra.TOTAL_BYTES", total);
					// The request's extras go in last and win on any key clash.
					broadcast("PROGRESS", progressIntent.putExtras(intent));
				}
			}
			if ( isCancelled(intent) )
			{
				// Without this, the partial file would make a later request without OVERWRITE
				// report DOWNLOADED.
				file.delete();
				broadcast("CANCELLED", intent);
			}
			else
			{
				broadcast("DOWNLOADED", intent);
			}
		}
		catch ( IOException ioe )
		{
			file.delete();
			broadcastError(intent, ioe.toString());
		}
	}

	private boolean isCancelled(Intent request)
	{
		Long cancelTime = cancelTimes.get(request.getStringExtra("com.nordatro.extra.FROM_URI"));
		// A cancel at or after the request's TIMESTAMP applies, and a missing TIMESTAMP counts as
		// 0: a cancel at 1000 stops requests stamped 900 or 1000 but not 1100.
		return cancelTime != null && cancelTime >= request.getLongExtra("com.nordatro.extra.TIMESTAMP", 0);
	}

	private void broadcastError(Intent request, String message)
	{
		Intent errorIntent = new Intent();
		errorIntent.putExtra("com.nordatro.extra.ERROR_MESSAGE", message);
		broadcast("ERROR", errorIntent.putExtras(request));
	}

	/**
	 * Sends the broadcast of the given name with every extra of the given intent.
	 */
	private void broadcast(String name, Intent extras)
	{
		Intent bcastIntent = new Intent(BROADCAST_PREFIX + name);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtras(extras);
		broadcastManager.sendBroadcast(bcastIntent);
	}
}
