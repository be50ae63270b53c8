/*
 * In-memory AudioCache backed by an insertion-ordered map from URI to a mutable CacheItem. Setters
 * create a record on first use through item(), while getters go through getItem() and never add
 * one, answering from the shared empty item instead. The same binary form, written by write() and
 * read by read(), serves both the saved file and the Parcel. Changing the field order therefore
 * affects both.
 */
package com.privinor.ostsamuraix;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/** An AudioCache held in memory: a CacheItem for each URI. */
public class AudioCacheMap implements AudioCache, Parcelable
{
	/** The shared map that stands for no cache. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/** The items by URI, in the order they were added. */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
	/** Told of each state change; not saved or parcelled. */
	private CacheListener listener;

	public AudioCacheMap()
	{
	}

	/** Returns the URI's item, adding a new one when there is none. */
	private CacheItem item(String fromUri)
	{
		// Only the setters and read() come here, since a getter that did would add a record for
		// every URI it is asked about.
		CacheItem item = items.get(fromUri);

		if (item == null)
		{
			item = new CacheItem();
			items.put(fromUri, item);
		}

		return item;
	}

	@Override
	public CacheItem getItem(String fromUri)
	{
		CacheItem item = items.get(fromUri);
		// The shared empty item reads as state NONE, not completed, with no path and offset 0, so
		// callers need no null checks. Writing to it would change the answer for every missing
		// URI.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getCachePath()
	{
		// The folder is under shared external storage, named after the app's package, not in the
		// app's private internal files.
		return Environment.getExternalStorageDirectory() + "/Android/data/com.privinor.ostsamuraix/cache";
	}

	@Override
	public void setListener(CacheListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void setItemOffset(String fromUri, int offset)
	{
		item(fromUri).offset = offset;
	}

	@Override
	public void setStateAt(String fromUri, int position, CacheItem.State status)
	{
		// The offset is stored before setState, so the listener already sees the new position when
		// it is called.
		item(fromUri).offset = position;
		setState(fromUri, status);
	}

	@Override
	public void setState(String fromUri, CacheItem.State status)
	{
		item(fromUri).state = status;

		if (listener != null)
		{
			// Only setState and setStateAt reach the listener, so path, offset and completion
			// changes are silent.
			listener.onStateChanged(fromUri, status);
		}
	}

	@Override
	public void setPath(String fromUri, String filePath)
	{
		item(fromUri).path = filePath;
	}

	@Override
	public void setCompleted(String fromUri, boolean completed)
	{
		item(fromUri).completed = completed;
	}

	@Override
	public boolean contains(String fromUri)
	{
		return items.containsKey(fromUri);
	}

	@Override
	public boolean isCached(String fromUri)
	{
		return getItem(fromUri).completed;
	}

	@Override
	public CacheItem.State getState(String fromUri)
	{
		return getItem(fromUri).state;
	}

	@Override
	public String getPath(String fromUri)
	{
		return getItem(fromUri).path;
	}

	@Override
	public String getTempPath(String fromUri)
	{
		String path = getPath(fromUri);
		// A URI with no cached path has no temp path either. A path ending in a.mp3 gives one
		// ending in a.mp3.tmp, the same name FileDownloader writes to before its rename.
		return path.length() > 0 ? path + ".tmp" : "";
	}

	/** The file name is the URI's hash followed by its last path segment, made safe. */
	@Override
	public String createPath(String fromUri)
	{
		String name = Uri.parse(fromUri).getLastPathSegment();

		if (name == null)
		{
			name = "audio";
		}

		// A last segment Song 1.mp3 becomes Song_1.mp3, prefixed by the URI's hashCode in hex and
		// an underscore. The hash keeps files of the same name from different URIs apart.
		return getCachePath() + "/" + Integer.toHexString(fromUri.hashCode()) + "_"
			+ name.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	/** Writes the items for AudioCacheSaver; read back by read(). */
	public void write(DataOutputStream out) throws IOException
	{
		// The count comes first so read() knows how many records follow. Each record holds the
		// URI, the state name, completed, the path and the offset, in that order.
		out.writeInt(items.size());

		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			// The state is stored by name, so renaming or removing a State constant makes files
			// saved earlier fail in read().
			out.writeUTF(item.state.name());
			out.writeBoolean(item.completed);
			out.writeUTF(item.path);
			out.writeInt(item.offset);
		}
	}

	/** Reads a map written by write(). */
	public static AudioCacheMap read(DataInputStream in) throws IOException
	{
		AudioCacheMap map = new AudioCacheMap();
		int count = in.readInt();

		for (int i = 0; i < count; ++ i)
		{
			// Records go through item(), so a URI that appears twice in the input overwrites its
			// earlier record instead of adding a second one.
			CacheItem item = map.item(in.readUTF());
			item.state = CacheItem.State.valueOf(in.readUTF());
			item.completed = in.readBoolean();
			item.path = in.readUTF();
			item.offset = in.readInt();
		}

		return map;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/** The Parcel carries the same bytes as the saved file. */
	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		try
		{
			write(new DataOutputStream(bytes));
		}
		catch (IOException e)
		{
			// Writing to memory does not fail
			throw new IllegalStateException(e);
		}

		out.writeByteArray(bytes.toByteArray());
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
	{
		@Override
		public AudioCacheMap createFromParcel(Parcel in)
		{
			try
			{
				return read(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
			}
			catch (IOException e)
			{
				throw new IllegalStateException(e);
			}
		}

		@Override
		public AudioCacheMap[] newArray(int size)
		{
			return new AudioCacheMap[size];
		}
	};
}
