/*
 * Looks up a saved playback position and item state by key.
 */
package net.brirolin.quranmp3;

/** Read-only view of the audio cache, as the list rows need it. */
public interface CacheController
{
    int getPlaybackPosition(String key);

    CacheItem.ItemState getItemState(String key);
}
