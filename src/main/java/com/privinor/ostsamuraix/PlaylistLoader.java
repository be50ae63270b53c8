package com.privinor.ostsamuraix;

/**
 * Placeholder for a loader of playlists through the cache service. This app loads its playlists
 * through Audio196322_PlaylistManager; the screen only holds and clears a reference of this type.
 */
public class PlaylistLoader
{
}
