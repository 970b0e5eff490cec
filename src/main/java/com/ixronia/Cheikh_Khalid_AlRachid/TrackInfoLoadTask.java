package com.ixronia.Cheikh_Khalid_AlRachid;

import android.os.AsyncTask;

/**
 * Base of Podcast32595's track-info loads (StreamInfoTask, AssetInfoTask, RemoteFileInfoTask), so
 * the screen can keep the running one in one field and cancel it. A cancelled task delivers
 * nothing.
 */
abstract class TrackInfoLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
