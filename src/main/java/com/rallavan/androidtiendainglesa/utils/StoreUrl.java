/*
 * Builds the store's request URLs and acts on the store's links. Every public builder ends in
 * storeUrl, which sets the caller's parameters first, then the udid when asked for, then the
 * device parameters, and puts the result after BASE_URI unless the URL already has a scheme. The
 * chapter file URLs and the push registration call use the udid form. storeUrlRegisterGcm blocks
 * on one HTTP request and reads a boolean from the XML reply. openUri maps a link's path to a
 * screen; for an author or a book link it first fetches the item with a request task and opens the
 * screen from the callback.
 */
package com.rallavan.androidtiendainglesa.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.widget.Toast;

import com.rallavan.androidtiendainglesa.R;
import com.rallavan.androidtiendainglesa.view.AuthorDetailsFragment;
import com.rallavan.androidtiendainglesa.view.AuthorListFragment;
import com.rallavan.androidtiendainglesa.view.BookDetailsFragment;
import com.rallavan.androidtiendainglesa.view.CategoryBookListFragment;
import com.rallavan.androidtiendainglesa.view.CategoryListFragment;
import com.rallavan.androidtiendainglesa.view.FeaturedListFragment;
import com.rallavan.model.StoreAuthor;
import com.rallavan.model.StoreBook;
import com.rallavan.model.StoreCategory;
import com.rallavan.util.AndroidUtils;
import com.rallavan.util.Constants;
import com.rallavan.util.download.StoreAuthorRequestTask;
import com.rallavan.util.download.StoreBookRequestTask;
import com.rallavan.util.http.IgnitedHttp;

import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Builds the store's URLs: a relative path is resolved against Constants.BASE_URI (an absolute
 * URL stays as it is) and gets the caller's parameters, then the device parameters. The same
 * arguments always give the same string, since the store lists look their rows up by it.
 */
public final class StoreUrl {

    private static final String TAG = StoreUrl.class.getName();

    /** Store links that open a screen, relative to BASE_URI (Constants' URL forms). */
    private static final Pattern CATEGORY_LINK = Pattern.compile("store/books/category/(\\d+)\\.xml");
    /**
     * matches() must cover the whole path, so "store/authors/42.json" matches and
     * "store/authors/42.json/x" does not; a book link is any single segment ending in ".json".
     */
    private static final Pattern AUTHOR_LINK = Pattern.compile("store/authors/\\d+\\.json");
    private static final Pattern BOOK_LINK = Pattern.compile("store/books/[^/]+\\.json");

    private StoreUrl() {
    }

    /**
     * No caller parameters and no udid; the device parameters are always appended.
     */
    public static String storeUrlFromRelativeUrlString(String relativeUrl, Context context) {
        return storeUrl(relativeUrl, null, false, true, context);
    }

    public static String storeUrlFromRelativeUrlStringWithParams(String relativeUrl,
                                                                 List<NameValuePair> params,
                                                                 Context context) {
        return storeUrl(relativeUrl, params, false, true, context);
    }

    public static String storeUrlFromRelativeUrlStringWithParam(String relativeUrl,
                                                                NameValuePair param,
                                                                Context context) {
        // The single pair goes before the device parameters.
        return storeUrl(relativeUrl, Collections.singletonList(param), false, true, context);
    }

    /**
     * Adds the device's udid, which the user, device and purchase endpoints need; params may be
     * null, and withDeviceParameters false leaves the other device parameters out.
     */
    public static String storeUrlWithUDIDFromRelativeUrlString(String relativeUrl,
                                                               List<NameValuePair> params,
                                                               boolean withDeviceParameters,
                                                               Context context) {
        // The udid pair goes after the caller's params and before any device parameters.
        return storeUrl(relativeUrl, params, true, withDeviceParameters, context);
    }

    public static String storeUrlWithUDIDFromRelativeUrlString(String relativeUrl,
                                                               NameValuePair param,
                                                               Context context) {
        return storeUrl(relativeUrl, Collections.singletonList(param), true, true, context);
    }

    /** A chapter's audio file, by chapter id. */
    public static String getChapterAudioUri(Context context, String chapterId, StoreBook book) {
        // The chapter id fills the format's placeholder; the book's repositoryId goes as the book
        // parameter, ahead of the udid and the device parameters.
        return storeUrlWithUDIDFromRelativeUrlString(String.format(Locale.US, Constants.URL_DOWNLOAD_AUDIO, chapterId),
                new BasicNameValuePair(Constants.BOOK_ITEM_PARAM, book.getRepositoryId()), context);
    }

    /** A chapter's text file: by its position, so the book goes along as the "book" parameter. */
    public static String getChapterTextUri(Context context, int position, StoreBook book) {
        return storeUrlWithUDIDFromRelativeUrlString(String.format(Locale.US, Constants.URL_DOWNLOAD_TEXT, position),
                new BasicNameValuePair(Constants.BOOK_ITEM_PARAM, book.getRepositoryId()), context);
    }

    /**
     * Registers (or unregisters) the push registration id with the store, on the calling thread.
     *
     * @return whether the device is registered on the server afterwards; when the request fails
     * it is taken to be as it was before.
     */
    public static boolean storeUrlRegisterGcm(String registrationId, boolean register, Context context) {
        // The registration id is encoded with Uri.encode before it is formatted into the path. The
        // device parameters are sent as well.
        final String url = storeUrlWithUDIDFromRelativeUrlString(String.format(Locale.US,
                register ? Constants.URL_REGISTER_TOKEN : Constants.URL_UNREGISTER_TOKEN,
                Uri.encode(registrationId)), null, true, context);
        final IgnitedHttp http = new IgnitedHttp(context, false);
        try {
            // Only a 200 reply is expected. The whole body is read as bytes and then parsed as
            // XML.
            final byte[] body = http.get(url, null, false, false, false).expecting(HttpStatus.SC_OK).send()
                    .getResponseBodyAsBytes();
            // Takes the first "registered" element anywhere in the reply. parseBoolean gives true
            // only for "true" in any case, so any other text means not registered. A missing
            // element makes item(0) null, and that exception goes to the catch.
            return Boolean.parseBoolean(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(body)).getElementsByTagName("registered")
                    .item(0).getTextContent().trim());
        } catch (final Exception e) {
            if (Constants.DO_LOGGING) {
                Log.e(TAG, "Push registration failed for " + url, e);
            }
            // A failed request leaves the state as it was: a failed register returns false, and a
            // failed unregister returns true.
            return !register;
        } finally {
            // Runs on both the success and the failure path, so the client is always released.
            http.release();
        }
    }

    /**
     * Opens a banner's link: the featured list, the categories, a category's books, the authors,
     * an author or a book (the last two fetched from the link first) when it is one of the store's
     * under BASE_URI, else a browser for an http(s) link. extras go along to the screen.
     */
    public static void openUri(final Context context, final Bundle extras, final String link) {
        // Example: BASE_URI + "store/books/category/7.xml?page=2" gives the path
        // "store/books/category/7.xml", because getPath drops the query and the fragment. A link
        // outside BASE_URI gets an empty path.
        final String path = link.startsWith(Constants.BASE_URI)
                ? Uri.parse(link.substring(Constants.BASE_URI.length())).getPath() : "";
        // Created here because its branch reads group(1) after matches() succeeds.
        final Matcher category = CATEGORY_LINK.matcher(path);
        // The exact paths are compared before the patterns are tried.
        if (Constants.URL_BOOKS_FEATURED.equals(path)) {
            startActivity(context, FeaturedListFragment.FeaturedListActivity.class, extras, null);
        } else if (Constants.URL_CATEGORIES.equals(path)) {
            startActivity(context, CategoryListFragment.CategoryListActivity.class, extras, null);
        } else if (category.matches()) {
            // The screen gets only the id taken from the digits, so "7" gives StoreCategory(7,
            // null, null).
            startActivity(context, CategoryBookListFragment.CategoryBookListActivity.class, extras,
                    new StoreCategory(Long.parseLong(category.group(1)), null, null));
        } else if (Constants.URL_AUTHORS.equals(path)) {
            startActivity(context, AuthorListFragment.AuthorListActivity.class, extras, null);
        } else if (AUTHOR_LINK.matcher(path).matches()) {
            // Each request has its own client. Whichever callback runs releases it before it opens
            // the screen or shows the error.
            final IgnitedHttp client = new IgnitedHttp(context, true);
            new StoreAuthorRequestTask(new StoreAuthorRequestTask.StoreAuthorRequestListener() {
                @Override
                public void onSuccess(StoreAuthor storeAuthor) {
                    client.release();
                    startActivity(context, AuthorDetailsFragment.AuthorDetailsActivity.class, extras, storeAuthor);
                }

                @Override
                public void onError(Exception ex) {
                    client.release();
                    linkFailed(context, link, ex);
                }
            }, storeUrlFromRelativeUrlString(link, context), client).execute();
        } else if (BOOK_LINK.matcher(path).matches()) {
            final IgnitedHttp client = new IgnitedHttp(context, true);
            new StoreBookRequestTask(new StoreBookRequestTask.StoreBookRequestListener() {
                @Override
                public void onSuccess(StoreBook storeBook) {
                    client.release();
                    startActivity(context, BookDetailsFragment.BookDetailsActivity.class, extras, storeBook);
                }

                @Override
                public void onError(Exception ex) {
                    client.release();
                    linkFailed(context, link, ex);
                }
            }, storeUrlFromRelativeUrlString(link, context), client).execute();
        } else if (link.startsWith("http://") || link.startsWith("https://")) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            } catch (final ActivityNotFoundException e) {
                // When no app can view the link, a toast is shown instead of letting the exception
                // escape.
                Toast.makeText(context, R.string.no_activity_found, Toast.LENGTH_SHORT).show();
            }
        } else if (Constants.DO_LOGGING) {
            Log.w(TAG, "Link not opened: " + link);
        }
    }

    /**
     * The extras go in first and the item after them, so an item under LIST_ITEM_PARAM replaces an
     * extra with the same key.
     */
    private static void startActivity(Context context, Class<?> activity, Bundle extras, Parcelable item) {
        final Intent intent = new Intent(context, activity);
        if (extras != null) {
            intent.putExtras(extras);
        }
        if (item != null) {
            intent.putExtra(Constants.LIST_ITEM_PARAM, item);
        }
        context.startActivity(intent);
    }

    private static void linkFailed(Context context, String link, Exception e) {
        if (Constants.DO_LOGGING) {
            Log.e(TAG, "Could not open " + link, e);
        }
        // The toast shows whether or not logging is on.
        Toast.makeText(context, R.string.alert_network_error_msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * The parameter order is fixed: caller params, then udid, then device parameters. A null
     * params counts as no parameters.
     */
    private static String storeUrl(String relativeUrl, List<NameValuePair> params, boolean withUdid,
                                   boolean withDeviceParameters, Context context) {
        final List<NameValuePair> all = new ArrayList<>();
        if (params != null) {
            all.addAll(params);
        }
        if (withUdid) {
            all.add(new BasicNameValuePair(Constants.UDID_PARAMETER, AndroidUtils.getUdid(context)));
        }
        if (withDeviceParameters) {
            all.addAll(deviceParameters(context));
        }
        // isAbsolute is true when the string has a scheme. In that case BASE_URI is not prepended,
        // so full links from the store pass through unchanged.
        final String url = Uri.parse(relativeUrl).isAbsolute() ? relativeUrl : Constants.BASE_URI + relativeUrl;
        // With no pairs the URL is returned as it is. Otherwise the pairs are encoded in
        // DEFAULT_ENCODING and joined with '&'. They start with '?' unless the URL already has
        // one, so "x.xml?page=1" becomes "x.xml?page=1&...".
        return all.isEmpty() ? url
                : url + (url.indexOf('?') < 0 ? '?' : '&') + URLEncodedUtils.format(all, Constants.DEFAULT_ENCODING);
    }

    private static List<NameValuePair> deviceParameters(Context context) {
        // These are the values sent when the package info cannot be read.
        String versionName = "";
        int versionCode = 0;
        try {
            final PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
            versionCode = info.versionCode;
        } catch (final PackageManager.NameNotFoundException e) {
            if (Constants.DO_LOGGING) {
                Log.w(TAG, "No package info", e);
            }
        }
        final Locale locale = Locale.getDefault();
        // Twelve pairs are added below, which is the initial capacity.
        final List<NameValuePair> params = new ArrayList<>(12);
        params.add(new BasicNameValuePair(Constants.STORE_PARAMETER, Constants.STORE_ID));
        params.add(new BasicNameValuePair(Constants.PLATFORM_PARAMETER, Constants.PLATFORM.name()));
        params.add(new BasicNameValuePair(Constants.VERSION_PARAMETER, versionName));
        params.add(new BasicNameValuePair(Constants.VERSION_CODE_PARAMETER, Integer.toString(versionCode)));
        params.add(new BasicNameValuePair(Constants.OS_VERSION_PARAMETER, Build.VERSION.RELEASE));
        params.add(new BasicNameValuePair(Constants.DEVICE_NAME_PARAMETER, Build.DEVICE));
        params.add(new BasicNameValuePair(Constants.DEVICE_MODEL_PARAMETER, Build.MODEL));
        params.add(new BasicNameValuePair(Constants.LANGUAGE_PARAMETER, locale.getLanguage()));
        params.add(new BasicNameValuePair(Constants.COUNTRY_PARAMETER, locale.getCountry()));
        params.add(new BasicNameValuePair(Constants.TIMEZONE_PARAMETER, TimeZone.getDefault().getID()));
        // The raw offset is in milliseconds and leaves out daylight saving. Dividing by 60000
        // gives minutes, for example 3600000 becomes 60 and -12600000 becomes -210.
        params.add(new BasicNameValuePair(Constants.GMT_PARAMETER,
                Integer.toString(TimeZone.getDefault().getRawOffset() / 60000)));
        params.add(new BasicNameValuePair(Constants.API_VERSION_PARAMETER, Constants.API_VERSION));
        return params;
    }
}
