/*
 * Immutable value built by RemoteInfoTask.parseStatusLine. Counts are read straight from
 * package-private fields, and the title only through getTitle.
 */
package net.brirolin.quranmp3;

/**
 * SHOUTCAST status of a live stream. empty() is the shared "no info" instance.
 */
final class StreamInfo {

    /**
     * All zeros with an empty title, so with online at 0 it reads as an offline source.
     */
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    /**
     * 0 when the stream source is offline.
     */
    final int online;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;
    private final String title;

    StreamInfo(int online, int currentListeners, int uniqueListeners, int peakListeners,
               int maxListeners, int bitrate, String title) {
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        // Null becomes an empty string so getTitle keeps its non-null promise.
        this.title = title != null ? title : "";
    }

    static StreamInfo empty() {
        return EMPTY;
    }

    /**
     * Current song title, never null.
     */
    String getTitle() {
        return title;
    }
}
