/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, leaving the
 * track-info fields of Audio600641 unchanged.
 */
package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable
{
	final Audio600641 audio;
	TrackInfoFailedRunnable(Audio600641 audio)
	{
		this.audio = audio;
	}
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
