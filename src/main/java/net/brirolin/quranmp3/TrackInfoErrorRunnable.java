/*
 * Removes dialog 3 on the given activity and shows a long toast with the unable_to_get_track_info
 * string.
 */
package net.brirolin.quranmp3;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audio526503 audio;

	TrackInfoErrorRunnable(final Audio526503 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}	// end run()

}	// end class TrackInfoErrorRunnable
