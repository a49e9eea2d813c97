package com.ixtavio.pro.pubgringtonesfree;

import android.os.AsyncTask;

/** A background lookup of a track's info, which a screen keeps so that it can cancel it. */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Void> {
}
