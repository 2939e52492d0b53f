/*
 * When track info arrives, resets the activity's track-info state and then takes title and
 * description from the AudioItem and artist, album and year from the TrackInfo. It then shows the
 * panel and dialog 2.
 */
package net.brirolin.quranmp3;

final class TrackInfoLoadListener implements TrackInfoListener
{
	final Audio526503 audio;
	final AudioItem audioItem;

	TrackInfoLoadListener(final Audio526503 audio, final AudioItem audioItem)
	{
		this.audio = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		audio.clearTrackInfoState();

		audio.trackInfoTitle = audioItem.title;
		// A null trackInfo still opens the dialog, with artist, album and year empty.
		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}	// end if
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}	// end else
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = audioItem.description;

		audio.prepareTrackInfoDisplay();

		audio.showingTrackInfo = true;
		audio.showTrackInfoPanel();
		audio.showDialog(2);

	}	// end onTrackInfo(TrackInfo)

}	// end class TrackInfoLoadListener
