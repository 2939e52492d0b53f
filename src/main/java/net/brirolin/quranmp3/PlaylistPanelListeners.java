/*
 * Serves only as a namespace for two interfaces that declare no methods, so implementing either
 * adds no obligations.
 */
package net.brirolin.quranmp3;

/**
 * Marker interfaces of the playlist screens' control panel. The screens route the panel's button
 * clicks through their own View.OnClickListener.onClick(View).
 */
public class PlaylistPanelListeners
{
    public interface PlaylistPanelClickListener
    {
    }

    public interface PlaylistPanelActionListener
    {
    }
}
