/*
 * Runs a MediaStoreReader listing of the device's media on a background thread, then calls the
 * optional listener from onPostExecute on the main thread. Any exception from the listing is
 * logged and swallowed, so the listener is still called when the listing fails.
 */
package com.peldaria.airdrive.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.peldaria.airdrive.ftp.mediastore.MediaStoreReader;
import com.peldaria.airdrive.util.BDLog;

public class AsyncTaskUpdateFiles extends AsyncTask<Object, Void, Void> {
	private static final String TAG = AsyncTaskUpdateFiles.class.getSimpleName();

	public static interface AsyncTaskUpdateFilesListener {
		public void mediaListingFinished();
	}

	private Context mContext;
	private AsyncTaskUpdateFilesListener mListener = null;

	public AsyncTaskUpdateFiles(Context context, AsyncTaskUpdateFilesListener listener) {
		mContext = context;
		mListener = listener;
	}

	@Override
	protected void onPreExecute() {
		BDLog.v(TAG, "onPreExecute");
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(Object... params) {
		BDLog.v(TAG, "doInBackground");
		try {
			MediaStoreReader mlr = new MediaStoreReader();
			mlr.listMedia(mContext);

		} catch (Exception e) {
			Log.e(TAG, "Could not send discovery request", e);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		BDLog.v(TAG, "onPostExecute");
		super.onPostExecute(result);
		// A null listener is allowed and simply skips the callback.
		if (mListener != null) {
			mListener.mediaListingFinished();
		}
	}

}
