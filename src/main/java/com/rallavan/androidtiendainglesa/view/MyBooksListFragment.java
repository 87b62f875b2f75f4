/*
 * Shows the user's book library in a grid fed by a cursor loader on the library provider. A tap on
 * a ready book opens its chapter list, and a tap on an uninstalled book starts its download. On
 * resume the fragment loads the grid and connects a download-client stub; the stub's callbacks
 * then bind the music service, and the sync menu item is shown once that bind succeeds or fails. A
 * long press or the edit item opens a multi-select action mode whose actions delete downloaded
 * content, or remove books from the library after confirmation, stopping playback and aborting
 * downloads first. The sync item restores purchases through the billing helper or
 * PurchasingManager, chosen by Constants.PLATFORM, and the nested activity hosts the fragment.
 */
package com.rallavan.androidtiendainglesa.view;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.rallavan.androidtiendainglesa.R;
import com.rallavan.androidtiendainglesa.amazon.AmazonPurchasingObserver;
import com.rallavan.androidtiendainglesa.provider.CloudLibraryManager;
import com.rallavan.androidtiendainglesa.provider.LibraryManager;
import com.rallavan.androidtiendainglesa.provider.LibraryProvider;
import com.rallavan.androidtiendainglesa.provider.xmladapter.Adapters;
import com.rallavan.androidtiendainglesa.provider.xmladapter.XmlCursorAdapter;
import com.rallavan.androidtiendainglesa.service.DownloadProgressInfo;
import com.rallavan.androidtiendainglesa.service.DownloaderClientMarshaller;
import com.rallavan.androidtiendainglesa.service.DownloaderServiceMarshaller;
import com.rallavan.androidtiendainglesa.service.IDownloaderClient;
import com.rallavan.androidtiendainglesa.service.IDownloaderService;
import com.rallavan.androidtiendainglesa.service.IStub;
import com.rallavan.androidtiendainglesa.service.MusicService;
import com.rallavan.androidtiendainglesa.utils.IABRestoreTask;
import com.rallavan.androidtiendainglesa.utils.IabHelper;
import com.rallavan.androidtiendainglesa.utils.IabResult;
import com.rallavan.model.StoreBook;
import com.rallavan.util.Constants;
import com.rallavan.util.download.service.impl.DownloadInfo;
import com.rallavan.util.view.GridViewCompat;

import java.util.LinkedList;
import java.util.List;

/**
 * Acts both as the loader callback for the books cursor and as the download service's client;
 * syncEnabled is read each time the options menu is rebuilt.
 */
public class MyBooksListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, IDownloaderClient {

    private static final String TAG = MyBooksListFragment.class.getName();
    /**
     * Created on the first sync tap on the android or blackberry platforms and set back to null
     * after a failed setup or in onDestroyView; null means billing is not set up.
     */
    private IabHelper iabHelper;
    /**
     * The running restore; each new sync cancels the previous one, and onDestroyView cancels it
     * too.
     */
    private IABRestoreTask restoreTask;
    protected LinearLayout mMessageLayout;
    protected AppCompatTextView mGridViewText;
    protected ProgressBar mProgressBar;
    private GridViewCompat mGridView;
    /**
     * Delivered by the music service connection; it is read and written only under
     * serviceConnectionLock because deleteBooks() uses it to stop playback.
     */
    private MusicService.AudioServiceBinder audioServiceBinder;
    private ServiceConnection serviceConnection;
    /**
     * Replaced on each connectDownloadService() call; while it is non-null,
     * onServiceConnected(Messenger) builds the remote proxy.
     */
    private IStub mDownloaderClientStub;
    /**
     * Proxy to the download service, used to abort downloads of books being deleted; it is cleared
     * whenever the services are unregistered.
     */
    private IDownloaderService mRemoteService;
    /**
     * Guards audioServiceBinder and serviceConnection between the connection callbacks,
     * disconnectAudioService() and deletion.
     */
    private final Object serviceConnectionLock = new Object();
    protected XmlCursorAdapter mAdapter;
    /**
     * Decides whether the sync menu item is visible; it is changed only through enableSync(),
     * which also rebuilds the menu.
     */
    private boolean syncEnabled;

    /**
     * Non-null while the multi-select action mode is shown; grid taps then refresh the mode's
     * title instead of opening books.
     */
    private ActionMode mActionMode;

    /**
     * Establish the connection with the music service.
     *
     * @return true if the bind was successful.
     */
    public boolean connectAudioService() {
        // A new connection object is made on every call; the callers reach this after
        // connectDownloadService() has run unregisterDownloadServices(), which releases the
        // previous bind.
        serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (Constants.DO_LOGGING) {
                    Log.v(TAG, "Service connected");
                }

                synchronized (serviceConnectionLock) {
                    audioServiceBinder = (MusicService.AudioServiceBinder) service;
                }
                // Rebuilds the options menu through enableSync() so the sync item appears once the
                // binder is held.
                enableSync(true);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                if (Constants.DO_LOGGING) {
                    Log.v(TAG, "Service disconnected");
                }
                synchronized (serviceConnectionLock) {
                    if (audioServiceBinder != null) {
                        audioServiceBinder = null;
                    }
                }
            }
        };

        // When bindService returns false, no connection callback will arrive, so the download
        // callbacks enable sync themselves.
        return getActivity().bindService(new Intent(getActivity(), MusicService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Disconnect from the music service.
     */
    public void disconnectAudioService() {
        synchronized (serviceConnectionLock) {
            // The bind is released even when no binder has been delivered yet or the service has
            // disconnected; the binder is cleared under the lock so deleteBooks() never uses a
            // stale one.
            if (serviceConnection != null) {
                getActivity().unbindService(serviceConnection);
                serviceConnection = null;
            }
            audioServiceBinder = null;
        }
    }

    /**
     * Runs when the download stub reaches the service; it is ignored once the fragment is
     * detached, because getActivity() would then be null. The proxy is built only while a stub is
     * still registered, and the music bind follows.
     */
    @Override
    public void onServiceConnected(Messenger m) {
        if (isAdded()) {
            if (mDownloaderClientStub != null) {
                mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
            }
            if (!connectAudioService()) {
                enableSync(true);
            }
        }
    }

    /**
     * With no download service running the music service is still bound; if that bind fails, sync
     * is enabled at once.
     */
    @Override
    public void onNoActiveService() {
        if (!connectAudioService()) {
            enableSync(true);
        }
    }

    /**
     * Download state and progress are not shown in this grid, so both interface callbacks are
     * empty.
     */
    @Override
    public void onDownloadStateChanged(int newState, StoreBook book, DownloadInfo info) {
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress, StoreBook book) {
    }

    /**
     * Releases the music bind, drops the download proxy and disconnects the stub, in that order;
     * each step checks for an already released value, so repeated calls do nothing further.
     */
    private void unregisterDownloadServices() {
        disconnectAudioService();
        if (null != mRemoteService) {
            mRemoteService = null;
        }
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.disconnect(getActivity());
            mDownloaderClientStub = null;
        }
    }

    /**
     * Stores the flag and asks the activity to rebuild the options menu, where onCreateOptionsMenu
     * applies syncEnabled; this dereferences getActivity(), so the fragment must be attached.
     */
    private void enableSync(boolean value) {
        syncEnabled = value;
        getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Unregistering first leaves at most one stub and one music bind live; the new stub's connect
     * leads to onServiceConnected(Messenger) or onNoActiveService().
     */
    private void connectDownloadService() {
        unregisterDownloadServices();
        mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, getActivity());
        mDownloaderClientStub.connect(getActivity());
    }

    /**
     * Sync stays hidden until a connection callback enables it again; onResume passes a null book,
     * so this runs there only to reconnect the service clients.
     */
    private void startDownload(StoreBook storeBook) {
        enableSync(false);
        DownloaderClientMarshaller.startDownloadServiceIfRequired(getActivity(), storeBook);
        connectDownloadService();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mybooks_gridview_fragment, container, false);
        mMessageLayout = (LinearLayout) view.findViewById(R.id.gridViewMessage);

        mGridView = (GridViewCompat) view.findViewById(R.id.gridView);
        mProgressBar = (ProgressBar) view.findViewById(R.id.gridViewProgressBar);
        // The progress bar serves as the grid's empty view, so it spins until the cursor has rows;
        // onLoadFinished swaps it for the message when the library is empty.
        mGridView.setEmptyView(mProgressBar);
        mGridViewText = (AppCompatTextView) view.findViewById(R.id.gridViewMessageTxt);
        final AppCompatButton emptyListButton = (AppCompatButton) view.findViewById(R.id.gridViewMessageBtn);
        // The message button is not used on this screen and starts hidden.
        emptyListButton.setVisibility(View.GONE);

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Outside action mode the book's status picks the action: a ready book opens its
                // chapters and an uninstalled one is queued for download; any other status does
                // nothing.
                if (mActionMode == null) {
                    final Cursor c = (Cursor) mAdapter.getItem(position);
                    StoreBook storeBook = StoreBook.fromCursor(c);

                    switch (storeBook.getStatus()) {
                        case NO_DOWNLOAD_REQUIRED:
                            showDetails(storeBook);
                            break;
                        case NOT_INSTALLED:
                            // The new status is written before the download starts, and reload()
                            // then requeries so the grid shows it.
                            LibraryManager.updateBookStatus(getActivity().getContentResolver(), storeBook, StoreBook.Status.METADATA_DOWNLOAD_REQUIRED);
                            startDownload(storeBook);
                            reload();
                            break;
                    }
                } else {
                    // In action mode the tap toggles the check, so the title count is refreshed
                    // through onPrepareActionMode.
                    mActionMode.invalidate();
                }
            }
        });
        mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                boolean handled = false;
                // Only the first long press starts the action mode; later ones return false and
                // are not consumed.
                if (mActionMode == null) {
                    // change to multiselect mode
                    mGridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
                    // The pressed book is checked before the mode starts, so onPrepareActionMode
                    // titles it with a count of 1.
                    mGridView.setItemChecked(position, true);
                    mGridView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(mActionModeCallback);
                    handled = true;
                }
                return handled;
            }
        });
        // Builds the adapter from the lm_library XML description with no cursor; rows arrive later
        // in onLoadFinished.
        mAdapter = Adapters.loadCursorAdapter(getActivity(), R.xml.lm_library, false, null);
        mGridView.setAdapter(mAdapter);
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Constants.DO_LOGGING) {
            Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        }
        // Pass on the activity result to the helper for handling
        mProgressBar.setVisibility(View.GONE);
        // Without a billing helper the result is not a billing one, so the account result is handled.
        if (iabHelper == null || !iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            MenuHelper.onUserAccountActivityResult(getActivity(), requestCode, resultCode, data);
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            if (Constants.DO_LOGGING) {
                Log.d(TAG, "onActivityResult handled by IABUtil.");
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        enableSync(false);
        unregisterDownloadServices();
    }

    /**
     * Does nothing until billing setup has produced iabHelper. A previous restore is cancelled so
     * only one listener reports; that listener shows sync again, hides the spinner and toasts the
     * outcome, but only while the fragment is attached.
     */
    private void startSync() {
        if (iabHelper != null) {
            if (Constants.DO_LOGGING) {
                Log.d(TAG, "Setup successful. Querying inventory.");
            }

            if (restoreTask != null) {
                restoreTask.cancel(true);
            }
            restoreTask = new IABRestoreTask(new IABRestoreTask.IABRestoreListener() {
                @Override
                public void onRestoreComplete(IabResult result) {
                    if (isAdded()) {
                        enableSync(true);
                        mProgressBar.setVisibility(View.GONE);
                        if (result.isSuccess()) {
                            Toast.makeText(getActivity(), R.string.alert_library_restore_msg_ok, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), R.string.alert_library_restore_msg, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
            // AsyncTask.execute returns the task itself, which is kept so later syncs and
            // onDestroyView can cancel it.
            restoreTask = (IABRestoreTask) restoreTask.execute(iabHelper, null);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuHelper.inflateUserAccount(this, menu);
        MenuItem item = menu.add(R.string.syncronize).setIcon(R.drawable.navigation_refresh);
        item.setVisible(syncEnabled);

        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_NEVER);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean handled = true;
                // The platform decides how purchases are restored; on any other platform the click
                // is reported as not handled.
                switch (Constants.PLATFORM) {
                    case android:
                    case blackberry:
                        // The message is hidden and the spinner shown while restoring, and sync is
                        // hidden so it cannot be started twice.
                        mMessageLayout.setVisibility(View.GONE);
                        mProgressBar.setVisibility(View.VISIBLE);
                        enableSync(false);
                        getActivity().supportInvalidateOptionsMenu();

                        // Setup is asynchronous: on first use startSync() runs from the setup
                        // listener and the break skips the direct call below; with an existing
                        // helper startSync() runs at once.
                        if (iabHelper == null) {
                            iabHelper = new IabHelper(getActivity());
                            iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                                @Override
                                public void onIabSetupFinished(IabResult result) {
                                    if (Constants.DO_LOGGING) {
                                        Log.d(TAG, "Setup finished.");
                                    }
                                    if (!result.isSuccess()) {
                                        enableSync(true);
                                        // Oh noes, there was a problem.
                                        if (Constants.DO_LOGGING) {
                                            Log.w(TAG, "Problem setting up in-app billing: " + result);
                                        }
                                        switch (result.getResponse()) {
                                            // Response 3 gets the purchases-disabled message;
                                            // every other failure gets the generic retry message.
                                            case 3:
                                                Toast.makeText(getActivity(), R.string.alert_inapp_purchases_disabled, Toast.LENGTH_LONG).show();
                                                break;
                                            default:
                                                Toast.makeText(getActivity(), "Error al configurar compras, por favor, vuelva a intentarlo, saliendo al listado y volviendo a entrar al detalle del libro.", Toast.LENGTH_LONG).show();
                                                break;
                                        }
                                        mProgressBar.setVisibility(View.GONE);
                                        // After a failed setup the helper is disposed of, so the
                                        // next sync tap sets billing up again.
                                        iabHelper.dispose();
                                        iabHelper = null;
                                        return;
                                    } else {
                                        startSync();
                                    }
                                }
                            });
                            break;
                        }
                        startSync();
                        break;
                    case amazon:
                        // Each tap registers a new observer and requests purchase updates from the
                        // beginning offset; the spinner shown above is not hidden in this branch.
                        AmazonPurchasingObserver amazonPurchasingObserver = new AmazonPurchasingObserver(getActivity());
                        PurchasingManager.registerObserver(amazonPurchasingObserver);
                        PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
                        break;
                    default:
                        handled = false;
                }
                return handled;
            }
        });

        // The edit item turns multi-select mode on or off without a long press.
        item = menu.add(getString(R.string.edit)).setIcon(R.drawable.edit);
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_NEVER);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                startEditMode();
                return true;
            }
        });
        MenuHelper.inflatePreferences(getActivity(), menu);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this flag onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("editomode", mActionMode != null);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onResume() {
        // initLoader reuses an existing loader's cursor, the old checks are cleared, the service
        // clients reconnect with no book to download, and the cloud library is asked to sync with
        // the server.
        super.onResume();
        load();
        mGridView.clearChoices();
        startDownload(null);
        CloudLibraryManager.getInstance().syncBooksWithServer(getActivity());
    }

    @Override
    public void onDestroyView() {
        // The restore task is cancelled and the billing helper disposed when the view goes; the
        // helper exists only on android and blackberry, so only those branches dispose it.
        if (restoreTask != null) {
            restoreTask.cancel(true);
            restoreTask = null;
        }
        switch (Constants.PLATFORM) {
            case android:
            case blackberry:
                if (iabHelper != null) {
                    iabHelper.dispose();
                    iabHelper = null;
                }
                break;
        }
        if (mGridView != null) {
            // Detaching the adapter stops the grid from reading the cursor after the view is
            // destroyed.
            mGridView.setAdapter(null);
        }
        super.onDestroyView();
    }

    /**
     * Uses initLoader, which keeps an existing loader and its data; reload() uses restartLoader,
     * which discards it and queries again. Both use id 0, so they address the same loader.
     */
    private void load() {
        mMessageLayout.setVisibility(View.GONE);
        getLoaderManager().initLoader(0, null, this);
    }

    private void reload() {
        mMessageLayout.setVisibility(View.GONE);
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Queries the BOOKS_PROGRESS URI with id 0 and no projection, selection or sort, so every
        // column and row the provider returns reaches the adapter.
        return new CursorLoader(getActivity(), LibraryProvider.getUri(LibraryProvider.BOOKS_PROGRESS, 0L), null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);
        // With no rows the spinner, which is the grid's empty view, is hidden and the
        // empty-library message shown; otherwise the message stays hidden.
        if (mAdapter.getItemCount() == 0) {
            mMessageLayout.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
            mGridViewText.setText(R.string.empty_library);
        } else {
            mMessageLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (Constants.DO_LOGGING) {
            Log.d(TAG, "Loader reset");
        }
        // The adapter drops its cursor here so it stops reading from the one the loader is
        // releasing.
        mAdapter.swapCursor(null);
    }

    /**
     * Drives the multi-select mode: the title counts checked books, and the menu chooses
     * content-only deletion or removal from the library.
     */
    private final ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            final MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.context, menu);
            return true;
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // With 3 books checked, for example, the plural resource is looked up for quantity 3
            // and formatted with 3.
            final int checkedCount = mGridView.getCheckedItemCount();
            final String title = getResources().getQuantityString(R.plurals.selected_book, checkedCount, checkedCount);
            mode.setTitle(title);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean handled = true;
            switch (item.getItemId()) {
                case R.id.menu_delete_content:
                    deleteBooks(true);
                    break;
                case R.id.menu_delete_book:
                    break;
                case R.id.menu_delete_library:
                    deleteBooks(false);
                    break;
                default:
                    handled = false;
            }
            return handled;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs both when the user closes the mode and after the finish() calls made by
            // deletion.
            closeActionMode();
        }
    };

    /**
     * Turns the checked positions into books, then deletes only their content at once, or removes
     * them from the library after the user confirms.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void deleteBooks(boolean onlyContent) {
        final int checkedCount = mGridView.getCheckedItemCount();
        if (checkedCount > 0) {
            final LinkedList<StoreBook> selectedBooks = new LinkedList<>();
            final SparseBooleanArray positions = GridViewCompat.makeClone(mGridView.getCheckedItemPositions());
            for (int i = 0; i < positions.size(); i++) {
                final int position = positions.keyAt(i);
                // The checked-positions array can hold false entries for unchecked positions, so
                // each value is tested.
                final boolean checked = positions.get(position);
                if (checked) {
                    final Cursor c = (Cursor) mAdapter.getItem(position);
                    if (c != null) {
                        selectedBooks.add(StoreBook.fromCursor(c));
                    }
                }
            }
            if (onlyContent) {
                deleteBooks(selectedBooks, true);
                mActionMode.finish();
                reload();
            } else {
                final String message;
                // One selected book puts its title in the message; two or more put the count, such
                // as 2.
                if (selectedBooks.size() == 1) {
                    message = getString(R.string.confirm_delete_book, selectedBooks.peek().getTitle());
                } else {
                    message = getString(R.string.confirm_delete_n_books, selectedBooks.size());
                }
                // This can be zero when no checked row has a cursor; no dialog is shown then and
                // the action mode stays open.
                if (selectedBooks.size() > 0) {
                    final StringBuilder msg = new StringBuilder();
                    // Falls back to "\n" when the property is missing, so the description and
                    // question still sit a blank line apart.
                    String newLine = System.getProperty("line.separator");
                    if (newLine == null) {
                        newLine = "\n";
                    }
                    msg.append(getString(R.string.delete_library_desc)).append(newLine).append(newLine).append(message);
                    final AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
                    // Not cancellable, so only the yes and no buttons close it; no keeps the
                    // selection and the action mode open.
                    builder1.setMessage(msg.toString())
                            .setCancelable(false)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    deleteBooks(selectedBooks, false);
                                    mActionMode.finish();
                                    reload();
                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    dialog.cancel();
                                }
                            });
                    final AlertDialog alert = builder1.create();
                    alert.show();
                }
            }
        }
    }

    /**
     * For each book it stops playback if the music service is playing that book, asks the download
     * service to abort its download, then deletes it on a thread of its own. Failures in the stop
     * or abort steps collect titles into one toast, such as "A, B"; a failure inside a deletion
     * thread toasts that single title on the UI thread.
     */
    private void deleteBooks(final List<StoreBook> books, final boolean onlyContent) {
        // The deletion threads can outlive the fragment's attachment, so they use this activity.
        final FragmentActivity activity = getActivity();
        final StringBuilder sb = new StringBuilder();
        for (final StoreBook storeBook : books) {
            try {
                // The binder is read under the lock because the connection callbacks may clear it
                // meanwhile.
                synchronized (serviceConnectionLock) {
                    if (audioServiceBinder != null) {
                        StoreBook playingBook = audioServiceBinder.getCurrentItem();
                        if (playingBook != null && playingBook.equals(storeBook)) {
                            audioServiceBinder.stop();
                        }
                    }
                }
                if (mRemoteService != null) {
                    mRemoteService.requestAbortDownload(storeBook);
                }
                // A thread is started per book without waiting for it, so this method returns
                // before the deletions finish.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            LibraryManager.deleteBook(activity, storeBook, onlyContent);
                        } catch (final Exception e) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, activity.getString(R.string.alert_delete_book_failed, storeBook.getTitle()), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }).start();
            } catch (final Exception e) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(storeBook.getTitle());
            }
        }
        if (sb.length() > 0) {
            Toast.makeText(getActivity(), getString(R.string.alert_delete_book_failed, sb.toString()), Toast.LENGTH_SHORT).show();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void closeActionMode() {
        mGridView.post(new Runnable() {
            @Override
            public void run() {
                mGridView.clearChoices();
                mGridView.setChoiceMode(GridView.CHOICE_MODE_NONE);
            }
        });
        mActionMode = null;
    }

    /**
     * Starts multi-select with nothing checked, or finishes the open mode; finish() also reaches
     * onDestroyActionMode, which clears the field as well.
     */
    private void startEditMode() {
        if (mActionMode == null) {
            // change to multiselect mode
            mGridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
            mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(mActionModeCallback);
        } else {
            mActionMode.finish();
            mActionMode = null;
        }
    }

    /**
     * Marks the book read in the background, then passes it as a Parcelable under the "item" extra
     * to the chapter list activity.
     */
    private void showDetails(StoreBook storeBook) {
        setReadBook(storeBook);
        Intent intent = new Intent();
        intent.setClass(MyBooksListFragment.this.getActivity(), ChapterListFragment.ChapterListActivity.class);
        intent.putExtra("item", (Parcelable) storeBook);
        startActivity(intent);
    }

    private void setReadBook(final StoreBook book) {
        // The resolver is taken before the thread starts, so the thread never calls getActivity().
        final ContentResolver resolver = getActivity().getContentResolver();
        new Thread(new Runnable() {
            @Override
            public void run() {
                LibraryManager.updateBookIsRead(resolver, book, true);
            }
        }).start();
    }

    /**
     * Hosts the fragment in the content area under the my_books title, shown in the action bar
     * when there is one.
     */
    public static class MyBooksListActivity extends AppCompatActivity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            final Bundle bundle = this.getIntent().getExtras();
            final ActionBar bar = getSupportActionBar();
            if (bar == null) {
                this.setTitle(this.getString(R.string.my_books));
            } else {
                bar.setDisplayShowHomeEnabled(true);
                bar.setDisplayHomeAsUpEnabled(true);
                bar.setIcon(R.drawable.actionbar_space_between_icon_and_title);
                bar.setTitle(this.getString(R.string.my_books));
            }
            // Only on first creation; after recreation the fragment manager restores the existing
            // fragment, so adding it again would show two.
            if (savedInstanceState == null) {
                // During initial setup, plug in the details fragment.
                final MyBooksListFragment details = new MyBooksListFragment();
                if (bundle != null) {
                    // The fragment gets its own copy of the intent extras as its arguments.
                    details.setArguments(new Bundle(bundle));
                }
                getSupportFragmentManager().beginTransaction().add(android.R.id.content, details).commit();
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            boolean handled = false;
            switch (item.getItemId()) {
                case android.R.id.home:
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.setClass(this, MainActionBarActivity.class);
                    startActivity(intent);
                    handled = true;
                    break;
                default:
                    handled = super.onOptionsItemSelected(item);
                    break;
            }
            return handled;
        }
    }
}
