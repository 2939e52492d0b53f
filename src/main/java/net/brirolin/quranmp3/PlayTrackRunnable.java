/*
 * Fills the activity's track-info fields from the AudioItem alone, blanking artist, album, year
 * and shoutcast, then removes dialog 3 and shows dialog 2.
 */
package net.brirolin.quranmp3;

final class PlayTrackRunnable implements Runnable
{
	final Audio526503 audio;
	final AudioItem audioItem;

	PlayTrackRunnable(final Audio526503 audio, final AudioItem audioItem)
	{
		this.audio = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.clearTrackInfoState();

		// Shows the panel before the fields are set, whereas TrackInfoLoadListener shows it after.
		audio.showTrackInfoPanel();
		audio.trackInfoTitle = audioItem.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = audioItem.description;

		audio.prepareTrackInfoDisplay();

		audio.showingTrackInfo = true;
		audio.showDialog(2);

	}	// end run()

}	// end class PlayTrackRunnable
