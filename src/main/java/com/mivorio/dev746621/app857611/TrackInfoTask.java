package com.mivorio.dev746621.app857611;

import android.os.AsyncTask;

/**
 * A fetch of a track's details that a screen keeps while its progress dialog shows, and cancels
 * with it. The result reaches the callback on the main thread; a cancelled task reports nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
