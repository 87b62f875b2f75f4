/*
 * Carries download-client callbacks between the download service and its client as Messenger
 * messages. On the sending side, Proxy turns each IDownloaderClient call into a Message whose
 * Bundle holds the state, book, info or progress under the PARAM_ keys. On the receiving side,
 * Stub owns a Messenger whose main-looper Handler reads those same keys back and calls the real
 * IDownloaderClient. Stub.connect binds to StoreDownloaderService and passes that Messenger as an
 * extra. Stub.disconnect unbinds only when the bind succeeded. Codes and keys must match on both
 * sides.
 */
package com.rallavan.androidtiendainglesa.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.rallavan.model.StoreBook;
import com.rallavan.util.Constants;
import com.rallavan.util.download.service.impl.DownloadInfo;

public class DownloaderClientMarshaller {
	
	private static final String TAG = DownloaderClientMarshaller.class.getName();

	/**
	 * Uses the same key, "EMH", as DownloaderServiceMarshaller.PARAM_MESSENGER, so a Messenger
	 * stored by one class is found by the other.
	 */
	public static final String PARAM_MESSENGER = "EMH";
	/**
	 * Client message codes are 10 to 12, apart from the service request codes 1 to 6, so the two
	 * message sets cannot be confused.
	 */
	public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
	public static final String PARAM_NEW_STATE = "newState";
	public static final String PARAM_INFO = "info";
	public static final String PARAM_BOOK = "book";
	public static final int MSG_ONDOWNLOADPROGRESS = 11;
	public static final String PARAM_PROGRESS = "progress";
	public static final int MSG_ONSERVICECONNECTED = 12;
	
	/**
	 * StoreDownloadAlarmReceiver calls this with a null book. The boolean is whatever
	 * DownloaderService returns.
	 */
	public static boolean startDownloadServiceIfRequired(Context context, StoreBook storeBook){
		return DownloaderService.startDownloadServiceIfRequired(context, storeBook);
	}
	
	public static IDownloaderClient CreateProxy(Messenger msg) {
		return new Proxy(msg);
	}

	public static IStub CreateStub(IDownloaderClient itf, Context c) {
		return new Stub(itf, c);
	}

	
	private static class Stub implements IStub{

		private final IDownloaderClient mItf;
		private final Messenger mMessenger;
		/**
		 * Holds the service's Messenger between the binding callbacks. It is set on connect and
		 * reset to null when the service disconnects.
		 */
		private Messenger mServiceMessenger;
		/**
		 * True only after bindService returned true. This guards disconnect, so unbindService is
		 * never called after a failed bind or called twice.
		 */
		private boolean mBound;
		
		

		public Stub(IDownloaderClient itf, Context c) {
			mItf = itf;
			mMessenger = new Messenger(new DownloadClientMarshallerHandler(c, itf));
		}

		private static class DownloadClientMarshallerHandler extends Handler {

			private final IDownloaderClient mItf;

			public DownloadClientMarshallerHandler(Context c, IDownloaderClient itf) {
				// Attaching to the main looper makes every callback into mItf run on the
				// application's main thread, whichever thread sent the message.
				super(c.getMainLooper());
				mItf = itf;
			}

			@Override
			public void handleMessage(Message msg) {
				// Messages with any other code are dropped without a callback.
				switch (msg.what) {
				case MSG_ONSERVICECONNECTED:
                    mItf.onServiceConnected((Messenger) msg.getData().getParcelable(PARAM_MESSENGER));
					break;
				case MSG_ONDOWNLOADSTATE_CHANGED:
                    StoreBook book = msg.getData().getParcelable(PARAM_BOOK);
                    DownloadInfo info = msg.getData().getParcelable(PARAM_INFO);
					mItf.onDownloadStateChanged(msg.getData().getInt(PARAM_NEW_STATE), book, info);
					break;
				case MSG_ONDOWNLOADPROGRESS:
					DownloadProgressInfo dpi = msg.getData().getParcelable(PARAM_PROGRESS);
					StoreBook book2 = msg.getData().getParcelable(PARAM_BOOK);
					mItf.onDownloadProgress(dpi, book2);
					break;
				}
			}

		}

		private final ServiceConnection mConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// Wraps the bound binder as a Messenger. The client receives it and can pass it to
				// DownloaderServiceMarshaller.CreateProxy to send requests.
				mServiceMessenger = new Messenger(service);
				mItf.onServiceConnected(mServiceMessenger);

			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mServiceMessenger = null;
			}
		};

		@Override
		public void connect(Context c) {
			Intent bindIntent = new Intent(c, StoreDownloaderService.class);
			// The client's own Messenger rides on the bind intent, giving the service a target for
			// callbacks. BIND_AUTO_CREATE creates the service if it is not running.
			bindIntent.putExtra(PARAM_MESSENGER, mMessenger);
			// When bindService returns false, mBound stays false and the client hears of it
			// through onNoActiveService instead of onServiceConnected.
			if (!c.bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE)) {
		            if (Constants.DO_LOGGING) Log.w("LMFileDownloader", "Service Unbound");
		            mItf.onNoActiveService();
	        } else {
	            mBound = true;
	        }

		}
		
		
		@Override
		public void disconnect(Context c) {
			if (mBound) {
					c.unbindService(mConnection);
					mBound = false;
		        }        
		}


		@Override
		public Messenger getMessenger() {
			return mMessenger;
		}


	}

	/**
	 * Only the two download callbacks have message codes. onServiceConnected and onNoActiveService
	 * are client-local events, so Proxy leaves them empty.
	 */
	private static class Proxy implements IDownloaderClient {

		private final Messenger mServiceMessenger;
		
		public Proxy(Messenger msg){
			mServiceMessenger = msg;
			
		}

		@Override
		public void onDownloadStateChanged(int newState, StoreBook book, DownloadInfo di) {
			Bundle params = new Bundle(3);
			params.putInt(PARAM_NEW_STATE, newState);
			params.putParcelable(PARAM_BOOK, book);
			params.putParcelable(PARAM_INFO, di);
			send(MSG_ONDOWNLOADSTATE_CHANGED, params);
			
		}

		@Override
		public void onDownloadProgress(DownloadProgressInfo progress, StoreBook book) {
			Bundle params = new Bundle(2);
			params.putParcelable(PARAM_PROGRESS, progress);
			params.putParcelable(PARAM_BOOK, book);
			send(MSG_ONDOWNLOADPROGRESS, params);
			
		}

		@Override
		public void onServiceConnected(Messenger m) {
			// Nothing to do here
			
		}

		@Override
		public void onNoActiveService() {
			// Nothing to do here
			
		}
		
		private void send(int method, Bundle params) {
			// A RemoteException, for example when the receiving process has gone, is logged only
			// when logging is on and is otherwise swallowed. Callers never see a failure.
			Message m = Message.obtain(null, method);
			m.setData(params);
			try {
				mServiceMessenger.send(m);
			} catch (RemoteException e) {
				if (Constants.DO_LOGGING)
					Log.e(TAG, "Remote exception", e);
			}
		}

	}

}
