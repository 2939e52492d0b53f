/*
 * Has one method only, so an anonymous class can implement it in place.
 */
package net.brirolin.quranmp3;

/**
 * Receives the tags of a track on the main thread; info is null when none could be read.
 */
interface TrackInfoListener {

    void onTrackInfo(TrackInfo info);
}
