package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

import android.widget.Toast;

final class Audio600629ErrorRunnable implements Runnable 
{
	final Audio600629 owner;
	
	Audio600629ErrorRunnable(Audio600629 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		// Toast.makeText needs a thread with a Looper, so this runnable must run on the UI thread.
		owner.removeDialog(Audio600629.DIALOG_GET_TRACK_INFO);
		
		// tell the user the track info could not be retrieved
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
