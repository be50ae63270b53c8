/*
 * Binds each track of a Playlist to a row that shows its title and description, and also the
 * player state if it is the current track. Taps and long presses on a row go to the two listeners
 * with the row's adapter position. setPlaylist() swaps the playlist and redraws every row.
 */
package com.privinor.ostsamuraix;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Shows the tracks of a playlist, one row each. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
	/** Told when a row is tapped. */
	public interface ItemClickListener
	{
		void onItemClick(int position);
	}

	/** Fills the context menu of a long-pressed row. */
	public interface ContextMenuListener
	{
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	/** The views of one row. */
	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
		View.OnCreateContextMenuListener
	{
		final TextView titleView;
		final TextView descriptionView;
		/** Shows the player state on the current track's row. */
		final TextView stateView;

		ViewHolder(View view)
		{
			super(view);
			titleView = view.findViewById(R.id.item_title);
			descriptionView = view.findViewById(R.id.item_description);
			stateView = view.findViewById(R.id.item_state);
			view.setOnClickListener(this);
			// A long press opens the row's context menu
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view)
		{
			// getAdapterPosition() can be RecyclerView.NO_POSITION (-1) while the layout is
			// changing, and the listener gets it unchanged.
			itemClickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
		{
			contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}

	/** The playlist shown, or null for none. */
	public Playlist playlist;

	private final LayoutInflater inflater;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;

	public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
		ContextMenuListener contextMenuListener, Playlist playlist)
	{
		inflater = LayoutInflater.from(context);
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	/** Shows the specified playlist. */
	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// Every row is redrawn, because the old and new playlists may differ in any track.
		notifyDataSetChanged();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// attachToRoot is false because RecyclerView adds the row to the parent itself.
		return new ViewHolder(inflater.inflate(R.layout.playlist_item, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position)
	{
		// item is not null, since RecyclerView binds only positions below getItemCount(), which is
		// the playlist's size.
		AudioItem item = playlist.getItem(position);

		holder.titleView.setText(item.title);
		holder.descriptionView.setText(item.description);
		// Only the current track's row shows the state; after changing currentIndex or
		// playerState, the adapter must be notified for the rows to update.
		if (position == playlist.getCurrentIndex())
		{
			holder.stateView.setText(playlist.playerState.name());
			holder.stateView.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.stateView.setVisibility(View.GONE);
		}
	}

	@Override
	public int getItemCount()
	{
		// A null playlist shows no rows, which also keeps onBindViewHolder() from being called.
		return playlist != null ? playlist.size() : 0;
	}
}
