/*
 * Runs MusicManager.prepare on a background thread, then calls the listener on the UI thread when
 * it returns. execute must get the Context first and the StoreBook second, or the casts in
 * doInBackground throw.
 */
package com.rallavan.androidtiendainglesa.provider;

import android.content.Context;
import android.os.AsyncTask;

import com.rallavan.model.StoreBook;

public class PrepareMusicRetrieverTask extends AsyncTask<Object, Void, Void>
{
	final MusicManager mRetriever;
	final MusicRetrieverPreparedListener mListener;

	public PrepareMusicRetrieverTask(MusicManager retriever, MusicRetrieverPreparedListener listener)
	{
		mRetriever = retriever;
		mListener = listener;
	}

	@Override
    protected Void doInBackground(Object... obj)
	{
		mRetriever.prepare((Context) obj[0], (StoreBook) obj[1]);
		return null;
	}

    public interface MusicRetrieverPreparedListener
	{
		public void onMusicRetrieverPrepared();
	}

	@Override
	protected void onPostExecute(Void result)
	{
		// Called even when prepare found no chapters, so the listener should check isEmpty.
		mListener.onMusicRetrieverPrepared();
	}

}
