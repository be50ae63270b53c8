/*
 * Fetches the /7.html status page from the root of a stream's server on a background thread and
 * parses it into TrackMetadata. Every failure, whether a bad URL, a non-200 response or an I/O
 * error, leaves the empty metadata as the result. onPostExecute() then passes the result to the
 * callback.
 */
package com.privinor.ostsamuraix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status of a Shoutcast stream from its server's /7.html page and hands it to a
 * callback on the main thread.
 */
public class ShoutcastInfoTask
extends TrackInfoTask<String, TrackMetadata>
{
	/** Receives the status of the stream. */
	public interface Callback
	{
		/** Called when the page was read.
		 * @param metadata The status, or TrackMetadata.empty() on any failure */
		void onComplete(TrackMetadata metadata);
	}

	/** The callback; not called when the task is cancelled. */
	private final Callback callback;

	public ShoutcastInfoTask(Callback callback)
	{
		this.callback = callback;
	}

	@Override
	protected TrackMetadata doInBackground(String... params)
	{
		TrackMetadata metadata;
		HttpURLConnection connection;

		// Starting from the empty metadata means every failure below returns it instead of null.
		metadata = TrackMetadata.empty();
		connection = null;
		try
		{
			URL streamUrl;
			InputStream in;
			ByteArrayOutputStream body;
			byte[] buffer;
			int count;

			// The page is at the root of the stream's server
			streamUrl = new URL(params[0]);
			connection = (HttpURLConnection)new URL(streamUrl.getProtocol(),
				streamUrl.getHost(), streamUrl.getPort(), "/7.html").openConnection();
			// Shoutcast servers send the page only to a browser; others get the stream
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
				in = connection.getInputStream();
				body = new ByteArrayOutputStream();
				buffer = new byte[1024];
				// A cancel stops reading, and whatever was read so far is still parsed.
				while ((count = in.read(buffer)) != -1 && !isCancelled())
				{
					body.write(buffer, 0, count);
				}
				in.close();
				metadata = TrackMetadata.parse(body.toString("UTF-8"));
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (connection != null)
			{
				// The connection is released on every path, including errors.
				connection.disconnect();
			}
		}

		return metadata;
	}

	@Override
	protected void onPostExecute(TrackMetadata result)
	{
		callback.onComplete(result);
	}
}
