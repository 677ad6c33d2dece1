package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

import android.os.AsyncTask;

/**
 * A track-info fetch the screens keep while it runs, to cancel it. Its subclasses hand their result
 * to their callback in onPostExecute, so a cancelled fetch hands on nothing.
 *
 * @param <P> what the fetch reads
 * @param <R> what it delivers
 */
public abstract class AsyncMetadataLoader<P, R> extends AsyncTask<P, Void, R> {
}
