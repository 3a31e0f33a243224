package com.peldaria.airdrive;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.os.Bundle;

import java.util.List;

/**
 * Loader of a list of T on a background thread; it loads each time it is started.
 */
public abstract class BDLoaderBase<T> extends AsyncTaskLoader<List<T>> {

	public BDLoaderBase(Context context, Bundle args) {
		super(context);
	}

	@Override
	protected void onStartLoading() {
		forceLoad();
	}
}
