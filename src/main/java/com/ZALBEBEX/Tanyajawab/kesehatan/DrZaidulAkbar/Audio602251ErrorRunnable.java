/*
 * Removes the owner's dialog 3, then shows a long toast with the unable-to-get-track-info message.
 */
package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

import android.widget.Toast;

final class Audio602251ErrorRunnable
	implements Runnable
{

	final Audio602251 owner;

	Audio602251ErrorRunnable(Audio602251 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
