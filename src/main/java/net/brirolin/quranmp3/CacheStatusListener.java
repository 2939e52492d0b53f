/*
 * Callback taking a cache key and the state it moved to.
 */
package net.brirolin.quranmp3;

public interface CacheStatusListener
{
    void onStatusChanged(String key, CacheItem.ItemState newState);
}
