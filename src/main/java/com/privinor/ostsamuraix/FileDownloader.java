/*
 * Started service that runs each download request on its own thread and reports through broadcasts
 * that echo the request's FROM_URI, TO_PATH and AUTOPLAY. The running map pairs each URI with a
 * cancel flag that the copy loop checks before each read. Bytes go to a temporary file that is
 * renamed into place only when the download succeeds. The service stops itself with the latest
 * start id once the map is empty.
 */
package com.privinor.ostsamuraix;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads FROM_URI to TO_PATH, each download on its own thread, and broadcasts DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR. The file is written to TO_PATH + ".tmp" and renamed when complete.
 * The CANCEL action stops the download of its FROM_URI.
 */
public class FileDownloader extends Service
{
	/** The cancel flag of each running download, by FROM_URI. Guards itself and lastStartId. */
	private final HashMap<String, AtomicBoolean> running = new HashMap<>();
	/** The latest start id, so the service stops once no download runs. */
	private int lastStartId;

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId)
	{
		final String fromUri = intent.getStringExtra("com.privinor.ostsamuraix.extra.FROM_URI");

		synchronized (running)
		{
			// The latest id is recorded under the lock so a finishing thread stops the service
			// with the newest id. stopSelf with an older id would not stop the service once a
			// newer request has arrived.
			lastStartId = startId;

			if ("com.privinor.ostsamuraix.FileDownloader.action.CANCEL".equals(intent.getAction()))
			{
				AtomicBoolean cancelled = running.get(fromUri);

				if (cancelled != null)
				{
					cancelled.set(true);
				}
				else if (running.isEmpty())
				{
					// Without this, a cancel for an unknown URI with nothing running would leave
					// the service started.
					stopSelf(startId);
				}
			}
			else
			{
				final AtomicBoolean cancelled = new AtomicBoolean();
				// A second request for the same URI replaces the first one's flag, so a CANCEL
				// then reaches only the newer download.
				running.put(fromUri, cancelled);

				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						download(intent, cancelled);

						synchronized (running)
						{
							// The identity check stops an older thread for the same URI from
							// removing the newer download's flag.
							if (running.get(fromUri) == cancelled)
							{
								running.remove(fromUri);
							}

							if (running.isEmpty())
							{
								stopSelf(lastStartId);
							}
						}
					}
				}).start();
			}
		}

		return START_NOT_STICKY;
	}

	/** Runs one download on the calling thread and broadcasts its outcome. */
	private void download(Intent intent, AtomicBoolean cancelled)
	{
		String fromUri = intent.getStringExtra("com.privinor.ostsamuraix.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.privinor.ostsamuraix.extra.TO_PATH");
		String accept = intent.getStringExtra("com.privinor.ostsamuraix.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptables
			= intent.getStringArrayListExtra("com.privinor.ostsamuraix.extra.UNACCEPTABLE_MIME_TYPES");
		File temp = new File(toPath + ".tmp");
		String error = null;
		HttpURLConnection connection = null;

		broadcast("com.privinor.ostsamuraix.FileDownloader.broadcast.DOWNLOADING", intent, null);

		try
		{
			connection = (HttpURLConnection)new URL(fromUri).openConnection();

			if (accept != null)
			{
				connection.setRequestProperty("Accept", accept);
			}

			int status = connection.getResponseCode();
			String type = connection.getContentType();

			// Any status outside 200 to 299 is an error; a 404, for example, gives a message
			// starting HTTP 404.
			if (status / 100 != 2)
			{
				error = "HTTP " + status + " " + connection.getResponseMessage();
			}
			else if (type != null && unacceptables != null
				&& unacceptables.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
			{
				error = "Unacceptable content type " + type;
			}
			else
			{
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(temp);

				try
				{
					byte[] buffer = new byte[8192];
					int count;

					// The flag is checked before each read, so a cancel stops the copy within one
					// 8192-byte buffer.
					while (!cancelled.get() && (count = in.read(buffer)) != -1)
					{
						out.write(buffer, 0, count);
					}
				}
				finally
				{
					out.close();
					in.close();
				}

				// A cancelled download is never renamed into place, even if the copy had already
				// finished.
				if (!cancelled.get() && !temp.renameTo(new File(toPath)))
				{
					error = "Unable to write " + toPath;
				}
			}
		}
		catch (IOException e)
		{
			error = e.toString();
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}

		// Gone after a rename; otherwise a partial file is dropped.
		//noinspection ResultOfMethodCallIgnored
		temp.delete();

		// Cancellation takes priority over an error, so a download stopped mid-copy reports
		// CANCELLED even if the connection also failed.
		if (cancelled.get())
		{
			broadcast("com.privinor.ostsamuraix.FileDownloader.broadcast.CANCELLED", intent, null);
		}
		else if (error != null)
		{
			broadcast("com.privinor.ostsamuraix.FileDownloader.broadcast.ERROR", intent, error);
		}
		else
		{
			broadcast("com.privinor.ostsamuraix.FileDownloader.broadcast.DOWNLOADED", intent, null);
		}
	}

	/** Sends the action with the download's FROM_URI, TO_PATH and AUTOPLAY, and the error if any. */
	private void broadcast(String action, Intent download, String error)
	{
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.privinor.ostsamuraix.extra.FROM_URI",
			download.getStringExtra("com.privinor.ostsamuraix.extra.FROM_URI"));
		intent.putExtra("com.privinor.ostsamuraix.extra.TO_PATH",
			download.getStringExtra("com.privinor.ostsamuraix.extra.TO_PATH"));
		intent.putExtra("com.privinor.ostsamuraix.extra.AUTOPLAY",
			download.getBooleanExtra("com.privinor.ostsamuraix.extra.AUTOPLAY", false));

		if (error != null)
		{
			intent.putExtra("com.privinor.ostsamuraix.extra.ERROR_MESSAGE", error);
		}

		sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Binding is not supported; clients use only start intents and broadcasts.
		return null;
	}
}
