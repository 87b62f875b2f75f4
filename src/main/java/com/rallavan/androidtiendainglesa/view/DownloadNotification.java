/*
 * Turns download state and progress callbacks into one system notification per book and relays the
 * same callbacks to an optional client proxy. A state change picks an icon, a status string, an
 * ongoing flag and a tap target, then posts through whichever builder is current. A progress
 * update either reuses the plain builder when the size is unknown or builds a fresh progress-bar
 * builder, which then becomes current. It also writes the progress into the library content
 * provider. The notification id is the book's internal id, so state and progress posts for a book
 * replace one another, and setMessenger replays the last progress and state to a new client.
 */
package com.rallavan.androidtiendainglesa.view;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Messenger;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;

import com.rallavan.androidtiendainglesa.R;
import com.rallavan.androidtiendainglesa.provider.LibraryProvider;
import com.rallavan.androidtiendainglesa.service.DownloadProgressInfo;
import com.rallavan.androidtiendainglesa.service.DownloaderClientMarshaller;
import com.rallavan.androidtiendainglesa.service.IDownloaderClient;
import com.rallavan.model.StoreBook;
import com.rallavan.util.download.service.Helpers;
import com.rallavan.util.download.service.impl.DownloadInfo;

public class DownloadNotification implements IDownloaderClient {
    static final String LOGTAG = "DownloadNotification";

    private final NotificationManager mNotificationManager;
    /**
     * Plain builder kept for the object's whole life; it is the initial current builder and is
     * reused whenever the total size is unknown.
     */
    private final NotificationCompat.Builder mNotificationBuilder;
    /**
     * Builder posted last; state changes edit this one in place, so once progress has begun they
     * modify the latest progress builder, and settings applied to it stay for its later posts.
     */
    private NotificationCompat.Builder mCurrentNotificationBuilder;
    /**
     * Tap target for every post except completion; opens the my-books list activity.
     */
    private final PendingIntent defaultIntent;
    private final StoreBook book;

    private final Context mContext;
    private DownloadProgressInfo mProgressInfo;
    /**
     * Last state seen; -1 until the first state arrives, which setMessenger checks before
     * replaying a state.
     */
    private int mState;
    private DownloadInfo mInfo;
    /**
     * Status text from the last state change; reused as content text by the plain progress post
     * and in the progress builder's ticker.
     */
    private String mCurrentText;
    private String mCurrentTitle;

    /**
     * Null while no client is attached; each callback checks it before forwarding.
     */
    private IDownloaderClient mClientProxy;

    /**
     * Sends the stored state and info, together with the constructor's book, to the attached
     * proxy, if any.
     */
    public void resendState() {
        if (mClientProxy != null) {
            mClientProxy.onDownloadStateChanged(mState , book, mInfo);
        }
    }

    @Override
    public void onServiceConnected(Messenger m) {
        // this space intentionally left blank
    }

    @Override
    public void onNoActiveService() {
    }

    /**
     * Forwards every call to the proxy, including repeats of the same state, but redraws the
     * notification only when the state differs from the stored one; info is stored only on such a
     * change. The book parameter hides the field, so the title, extras and notification id come
     * from the book passed in.
     */
    @Override
    public void onDownloadStateChanged(int newState, StoreBook book, DownloadInfo info) {
        if (mClientProxy != null) {
            mClientProxy.onDownloadStateChanged(newState, book ,info);
        }
        if (newState != mState) {
            mState = newState;
            mInfo = info;
            // The idle state (STATE_IDLE) does not update the notification
            if (newState != STATE_IDLE) {
                int stringDownloadID;
                boolean ongoingEvent;
                int iconResource;

                switch (newState) {
                    // A raw state value of 0 gets the unknown-state text and a warning icon, and
                    // stays dismissible.
                    case 0:
                        iconResource = android.R.drawable.stat_sys_warning;
                        stringDownloadID = R.string.state_unknown;
                        ongoingEvent = false;
                        break;
                    case STATE_FETCHING_URL:
                    case STATE_CONNECTING:
                        ongoingEvent = true;
                        iconResource = android.R.drawable.stat_sys_download;
                        stringDownloadID = getDownloaderStringResourceIDFromState(newState);
                        break;
                    case STATE_DOWNLOADING:
                        ongoingEvent = true;
                        iconResource = android.R.drawable.stat_sys_download;
                        stringDownloadID = getDownloaderStringResourceIDFromState(newState);
                        break;
                    // Completion and a user-requested pause share the done icon and can be
                    // dismissed.
                    case STATE_COMPLETED:
                    case STATE_PAUSED_BY_REQUEST:
                        iconResource = android.R.drawable.stat_sys_download_done;
                        ongoingEvent = false;
                        stringDownloadID = getDownloaderStringResourceIDFromState(newState);
                        break;
                    // STATE_FAILED (19) has no entry in getDownloaderStringResourceIDFromState, so it
                    // shows state_unknown.
                    case STATE_FAILED_UNLICENSED:
                    case STATE_FAILED_FETCHING_URL:
                    case STATE_FAILED_SDCARD_FULL:
                    case STATE_FAILED_CANCELED:
                    case STATE_FAILED:
                    case STATE_FAILED_PREPARING_BOOK:
                        iconResource = android.R.drawable.stat_sys_warning;
                        ongoingEvent = false;
                        stringDownloadID = getDownloaderStringResourceIDFromState(newState);
                        break;
                    case STATE_ON_QUEUE:
                        iconResource = android.R.drawable.stat_sys_download;
                        ongoingEvent = true;
                        stringDownloadID = R.string.state_on_queue;
                        break;
                    // Any state without a case, such as the network, Wi-Fi, roaming and storage
                    // pauses, gets an ongoing warning notification with its text from the lookup
                    // below.
                    default:
                        iconResource = android.R.drawable.stat_sys_warning;
                        ongoingEvent = true;
                        stringDownloadID = getDownloaderStringResourceIDFromState(newState);
                        break;
                }
                mCurrentText = mContext.getString(stringDownloadID);
                mCurrentTitle = book.getTitle();
                mCurrentNotificationBuilder.setTicker(book.getTitle() + ": " + mCurrentText);
                mCurrentNotificationBuilder.setSmallIcon(iconResource);
                PendingIntent theContentIntent;
                Intent notifierIntent;
                // Only completion gets its own tap target and alert settings; every other state
                // uses the shared default intent.
                if (newState == STATE_COMPLETED){
                    //si el libro se descargó satisfactoriamente abro el activity de la lista de capítulos
                    // ademas configuro la notificacion
                    notifierIntent = new Intent(mContext, ChapterListFragment.ChapterListActivity.class);
                    notifierIntent.putExtra("item", (Parcelable) book);
                    notifierIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The book's internal id as request code keeps each book's completion intent
                    // separate; for example books 7 and 12 get distinct pending intents, and
                    // FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
                    theContentIntent = PendingIntent.getActivity(mContext, book.getInternalId().intValue(), notifierIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    // Turns off alert-once and adds sound and lights so completion alerts even
                    // after silenced progress posts; these settings remain on this builder.
                    mCurrentNotificationBuilder
                            .setOnlyAlertOnce(false)
                            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
                }else{
                    theContentIntent = defaultIntent;
                }
                mCurrentNotificationBuilder.setContentTitle(mCurrentTitle);
                mCurrentNotificationBuilder.setContentText(mCurrentText).setContentIntent(theContentIntent);
                /* Ongoing notifications can't be dismissed by the user. */
                if (ongoingEvent) {
                    mCurrentNotificationBuilder.setOngoing(true);
                } else {
                    // Auto-cancel removes the notification when the user taps it.
                    mCurrentNotificationBuilder
                            .setOngoing(false)
                            .setAutoCancel(true);
                }
                // Posting under the book's id replaces any earlier state or progress notification
                // for that book.
                mNotificationManager.notify(book.getInternalId().intValue(), mCurrentNotificationBuilder.build());
            }
        }
    }

    /**
     * Stores the progress for replay to a later messenger, forwards it, then posts it and persists
     * it.
     */
    @Override
    public void onDownloadProgress(DownloadProgressInfo progress, StoreBook book) {
        mProgressInfo = progress;
        if (mClientProxy != null) {
            mClientProxy.onDownloadProgress(progress, book);
        }
        if (progress.mOverallTotal <= 0) {
            /*If the total size is not known yet, show the plain download notification*/
            mNotificationBuilder.setTicker(mCurrentTitle);
            mNotificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
            mNotificationBuilder.setContentTitle(book.getTitle()).setContentText(mCurrentText)
                    .setContentIntent(defaultIntent);
            // The plain builder becomes current, so a following state change edits it rather than
            // a progress builder.
            mCurrentNotificationBuilder = mNotificationBuilder;
        } else {
            // A new builder is made on every progress call with a known total; for example 300000
            // of 600000 shows a half-filled bar.
            mCurrentNotificationBuilder =
                    updateNotification(mContext, book.getTitle(), progress.mOverallProgress,
                            progress.mOverallTotal, progress.mTimeRemaining);
        }
        mNotificationManager.notify(book.getInternalId().intValue(), mCurrentNotificationBuilder.build());
        // Writes the same progress values into the book's progress row of the library provider,
        // keyed by internal id.
        mContext.getContentResolver().update(LibraryProvider.getUri(LibraryProvider.BOOKS_PROGRESS_ID, book.getInternalId()),
                progress.getContentValues(), null, null);
    }

    /**
     * Builds, but does not post, a fresh ongoing, alert-once builder with a progress bar, a
     * progress string and a remaining-time line. Both sizes are shifted right by 8, dividing them
     * by 256, before the int cast so large totals still fit: a total of 1048576 with current
     * 524288 becomes 4096 and 2048, a half bar.
     */
    public NotificationCompat.Builder updateNotification(Context context, String mTitle, long mCurrentKB, long mTotalKB,
                                        long mTimeRemaining) {
        NotificationCompat.Builder builder;
        builder = new NotificationCompat.Builder(context);
        builder.setContentTitle(mTitle);
        if (mTotalKB > 0 && -1 != mCurrentKB) {
            builder.setProgress((int) (mTotalKB >> 8), (int) (mCurrentKB >> 8), false);
        } else {
            // Without a positive total, or with a current value of -1, the bar is shown as
            // indeterminate.
            builder.setProgress(0, 0, true);
        }
        builder.setContentText(Helpers.getDownloadProgressString(mCurrentKB, mTotalKB));
        builder.setContentInfo(context.getString(R.string.time_remaining_notification,
                Helpers.getTimeRemaining(mTimeRemaining)));
        int iconResource = android.R.drawable.stat_sys_download;
        builder.setSmallIcon(iconResource);
        builder.setOngoing(true);
        // The ticker uses the status text from the last state change, not a progress figure.
        builder.setTicker(mTitle + ": " + mCurrentText);
        builder.setContentIntent(defaultIntent);
        builder.setOnlyAlertOnce(true);
        return builder;
    }

    /**
     * Wraps a messenger in a proxy and at once replays the last progress and, if any state has
     * arrived, the last state, so a newly bound client catches up; null detaches the client.
     */
    public void setMessenger(Messenger msg) {
        if (null == msg) {
            mClientProxy = null;
        } else {
            mClientProxy = DownloaderClientMarshaller.CreateProxy(msg);
            if (mProgressInfo != null) {
                mClientProxy.onDownloadProgress(mProgressInfo, book);
            }
            if (mState != -1) {
                mClientProxy.onDownloadStateChanged(mState, book, mInfo);
            }
        }
    }

    /**
     * Starts with no state (-1) and the plain builder as current, and prepares the default tap
     * intent.
     */
    public DownloadNotification(Context ctx, StoreBook book) {
        this.book = book;
        mState = -1;
        mContext = ctx;
        mNotificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationBuilder = new NotificationCompat.Builder(ctx);
        mCurrentNotificationBuilder = mNotificationBuilder;
        Intent intentToFire = new Intent(mContext, MyBooksListFragment.MyBooksListActivity.class);
        // NEW_TASK lets the activity start from the notification outside an existing task;
        // CLEAR_TOP brings an existing list activity forward by closing those above it.
        intentToFire.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 means every instance shares one default pending intent, which
        // FLAG_UPDATE_CURRENT keeps in place.
        defaultIntent = PendingIntent.getActivity(mContext, 0, intentToFire,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Maps a state to its status string; the two Wi-Fi-disabled states share one text, the
     * cellular-permission and need-Wi-Fi states share another, and any state without a case gets
     * the unknown text.
     */
    public static int getDownloaderStringResourceIDFromState(int state) {
        switch (state) {
            case STATE_IDLE:
                return R.string.state_idle;
            case STATE_FETCHING_URL:
                return R.string.state_fetching_url;
            case STATE_CONNECTING:
                return R.string.state_connecting;
            case STATE_DOWNLOADING:
                return R.string.state_downloading;
            case STATE_COMPLETED:
                return R.string.state_completed;
            case STATE_PAUSED_NETWORK_UNAVAILABLE:
                return R.string.state_paused_network_unavailable;
            case STATE_PAUSED_BY_REQUEST:
                return R.string.state_paused_by_request;
            case STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
            case STATE_PAUSED_WIFI_DISABLED:
                return R.string.state_paused_wifi_disabled;
            case STATE_PAUSED_NEED_CELLULAR_PERMISSION:
                return R.string.state_paused_wifi_unavailable;
            case STATE_PAUSED_NEED_WIFI:
                return R.string.state_paused_wifi_unavailable;
            case STATE_PAUSED_ROAMING:
                return R.string.state_paused_roaming;
            case STATE_PAUSED_NETWORK_SETUP_FAILURE:
                return R.string.state_paused_network_setup_failure;
            case STATE_PAUSED_SDCARD_UNAVAILABLE:
                return R.string.state_paused_sdcard_unavailable;
            case STATE_FAILED_UNLICENSED:
                return R.string.state_failed_unlicensed;
            case STATE_FAILED_FETCHING_URL:
                return R.string.state_failed_fetching_url;
            case STATE_FAILED_SDCARD_FULL:
                return R.string.state_failed_sdcard_full;
            case STATE_FAILED_CANCELED:
                return R.string.state_failed_cancelled;
            case STATE_ON_QUEUE:
                return R.string.state_on_queue;
            case STATE_FAILED_PREPARING_BOOK:
                return R.string.state_failed_preparing_book;
        }
        return R.string.state_unknown;
    }
}
