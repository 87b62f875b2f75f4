/*
 * Carries download requests from a client to the download service, the reverse direction of
 * DownloaderClientMarshaller. Proxy turns each IDownloaderService call into a Message carrying the
 * book, plus a Messenger for client updates, and sends it to the service's Messenger. Stub wraps
 * the real service in a Messenger whose main-looper Handler unpacks those messages and calls the
 * matching method. Its connect and disconnect do nothing.
 */
package com.rallavan.androidtiendainglesa.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.rallavan.model.StoreBook;
import com.rallavan.util.Constants;

public class DownloaderServiceMarshaller {
	
	private static final String TAG = DownloaderServiceMarshaller.class.getName();

	/**
	 * Must stay equal to DownloaderClientMarshaller.PARAM_MESSENGER, since both classes store and
	 * read the Messenger extra under this key.
	 */
	public static final String PARAM_MESSENGER = "EMH";
	public static final int MSG_REQUEST_ABORT_DOWNLOAD = 1;
	public static final int MSG_REQUEST_PAUSE_DOWNLOAD = 2;
	public static final int MSG_REQUEST_CONTINUE_DOWNLOAD = 4;
	public static final int MSG_REQUEST_DOWNLOAD_STATE = 5;
	public static final String PARAMS_FLAGS = "flags";
	public static final int MSG_REQUEST_CLIENT_UPDATE = 6;
	public static final String PARAMS_BOOK = "book";

	public static IDownloaderService CreateProxy(Messenger msg) {
		return new Proxy(msg);
	}

	public static IStub CreateStub(IDownloaderService itf, Context c) {
		return new Stub(itf, c);
	}

	
	private static class Stub implements IStub{

		private final Messenger mMessenger;

		public Stub(IDownloaderService itf, Context c) {
			mMessenger = new Messenger(new DownloaderServiceHandler(c, itf));
		}

		private static class DownloaderServiceHandler extends Handler {

			private final IDownloaderService mItf;

			public DownloaderServiceHandler(Context c, IDownloaderService itf) {
				// On the main looper, every request reaches the service implementation on the main
				// thread, one at a time in arrival order.
				super(c.getMainLooper());
				mItf = itf;
			}

			@Override
			public void handleMessage(Message msg) {
				// Each case reads the book back under PARAMS_BOOK and casts it to StoreBook.
				// Unknown codes are ignored.
				switch (msg.what) {
				case MSG_REQUEST_ABORT_DOWNLOAD:
					mItf.requestAbortDownload((StoreBook) msg.getData().getParcelable(PARAMS_BOOK));
					break;
				case MSG_REQUEST_PAUSE_DOWNLOAD:
					mItf.requestPauseDownload((StoreBook) msg.getData().getParcelable(PARAMS_BOOK));
					break;
				case MSG_REQUEST_CONTINUE_DOWNLOAD:
					mItf.requestContinueDownload((StoreBook) msg.getData().getParcelable(PARAMS_BOOK));
					break;
				case MSG_REQUEST_DOWNLOAD_STATE:
					mItf.requestDownloadStatus((StoreBook) msg.getData().getParcelable(PARAMS_BOOK));
					break;
				case MSG_REQUEST_CLIENT_UPDATE:
					// Hands the service a Messenger for the client, together with the book it
					// concerns.
					Messenger clientMessenger = msg.getData().getParcelable(PARAM_MESSENGER);
					mItf.onClientUpdated(clientMessenger, (StoreBook) msg.getData().getParcelable(PARAMS_BOOK));
					break;
				}
			}
		}
		
		@Override
		public void connect(Context c) {
			// Nothing to do here - not a client so no backchannel
			
		}

		@Override
		public void disconnect(Context c) {
			// Nothing to do here - not a client so no backchannel
			
		}

		@Override
		public Messenger getMessenger() {
			return mMessenger;
		}


	}

	private static class Proxy implements IDownloaderService {

		private final Messenger mMsg;
		
		/**
		 * Send failures are logged when logging is on and otherwise swallowed, so request methods
		 * never throw RemoteException.
		 */
		private void send(int method, Bundle params) {
			Message m = Message.obtain(null, method);
			m.setData(params);
			try {
				mMsg.send(m);
			} catch (RemoteException e) {
				if (Constants.DO_LOGGING)
					Log.e(TAG, "Remote exception", e);
			}
		}
		
		public Proxy(Messenger msg){
			mMsg = msg;
		}

		/**
		 * The four plain requests share this one-entry bundle, keyed as the handler expects under
		 * PARAMS_BOOK.
		 */
		private Bundle getBookBundle(StoreBook book) {
			Bundle bundle = new Bundle(1);
			bundle.putParcelable(PARAMS_BOOK, book);
			return bundle;
		}

		@Override
		public void requestAbortDownload(StoreBook book) {
			send(MSG_REQUEST_ABORT_DOWNLOAD, getBookBundle(book));
		}

		@Override
		public void requestPauseDownload(StoreBook book) {
			send(MSG_REQUEST_PAUSE_DOWNLOAD, getBookBundle(book));
		}

		@Override
		public void requestContinueDownload(StoreBook book) {
			send(MSG_REQUEST_CONTINUE_DOWNLOAD, getBookBundle(book));
		}

		@Override
		public void requestDownloadStatus(StoreBook book) {
			send(MSG_REQUEST_DOWNLOAD_STATE, getBookBundle(book));
		}

		@Override
		public void onClientUpdated(Messenger clientMessenger, StoreBook book) {
			Bundle bundle = new Bundle(2);
			bundle.putParcelable(PARAM_MESSENGER, clientMessenger);
			bundle.putParcelable(PARAMS_BOOK, book);
			send(MSG_REQUEST_CLIENT_UPDATE, bundle);
		}



	}

}
