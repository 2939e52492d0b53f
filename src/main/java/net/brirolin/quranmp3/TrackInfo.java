/*
 * Immutable holder built by TrackInfoTask.readTags, which is what turns absent tags into empty
 * strings.
 */
package net.brirolin.quranmp3;

/**
 * Audio tags of one track; blank strings for missing tags.
 */
final class TrackInfo {

    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
