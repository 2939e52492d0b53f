/*
 * The constant names are the stored values, so renaming one orphans settings saved earlier.
 */
package net.brirolin.quranmp3;

/**
 * Default play mode of the podcast episode screen, stored by name under DEFAULT_PLAY_MODE.
 * STREAM plays the remote file without downloading it first; DOWNLOAD downloads it first.
 */
public enum PlayMode
{
    STREAM, DOWNLOAD
}
