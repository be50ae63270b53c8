package com.privinor.ostsamuraix;

import android.os.AsyncTask;

/**
 * Base of the tasks that fetch a track's info for the track info dialog. Being an AsyncTask, a
 * task can be stopped with cancel(true), after which its callback is not called.
 * @param <Params> What the task reads from
 * @param <Result> What the task hands to its callback
 */
public abstract class TrackInfoTask<Params, Result>
extends AsyncTask<Params, Void, Result>
{
}
