package com.zenmetro.laguindonesiatimur;

import android.os.AsyncTask;

/**
 * A track-info lookup that a screen keeps while its "getting info" dialog shows, so that
 * cancelling the dialog cancels the lookup. Params is what is read (a URL or an asset's
 * descriptor), Result what the listener gets.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
