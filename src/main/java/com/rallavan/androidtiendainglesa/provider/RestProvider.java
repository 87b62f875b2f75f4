package com.rallavan.androidtiendainglesa.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;
import android.util.Log;

import com.rallavan.model.StoreBook;
import com.rallavan.util.Constants;
import com.rallavan.util.download.StoreRestDownloadManager;
import com.rallavan.util.http.cache.CachedResponseData;

import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Read-only provider of the store's XML lists, content://...provider.rest/?url=(encoded store url).
 * The body is the url's response in StoreRestDownloadManager's cache, downloaded when missing.
 * The rows are the elements at the selection path ("/books/book") and each projection column
 * ("/title") is the text of the element at that path below the row, null when missing. The cursor
 * has _id first, then the projection, then "status", the library's status of the row's
 * /repositoryId; its extras hold the url's zero-based "page".
 */
public class RestProvider extends ContentProvider {

    private static final String TAG = RestProvider.class.getName();

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Returns null when the list cannot be had or read.
     */
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        final String url = uri.getQueryParameter("url");
        try {
            final StoreRestDownloadManager dm = StoreRestDownloadManager.getInstance(getContext());
            final CachedResponseData cached = dm.isCached(url);
            final byte[] body = cached != null ? cached.getResponseBody()
                    : dm.getSync(url, null, Constants.DOWNLOAD_REST_RETRIES, true, false).getResponseBodyAsBytes();
            final Node document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(body));

            final List<String> columns = new ArrayList<>(Arrays.asList(projection));
            final int repositoryIdIndex = columns.indexOf("/repositoryId");
            columns.add(0, BaseColumns._ID);
            columns.add(StoreBook.StoreBookColumns.STATUS);
            // A MatrixCursor keeps its rows after close(), as the pages of a PagingCursor need.
            final MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[columns.size()]));
            long id = 0;
            for (final Node row : select(document, selection)) {
                final MatrixCursor.RowBuilder builder = cursor.newRow().add(id++);
                String repositoryId = null;
                for (int i = 0; i < projection.length; i++) {
                    final List<Node> found = select(row, projection[i]);
                    final String value = found.isEmpty() ? null : found.get(0).getTextContent();
                    builder.add(value);
                    if (i == repositoryIdIndex) {
                        repositoryId = value;
                    }
                }
                builder.add(repositoryId == null ? Integer.toString(StoreBook.Status.UNKNOWN.ordinal())
                        : LibraryManager.getStoreBookStatusForRepositoryIdAsString(
                                getContext().getContentResolver(), repositoryId));
            }
            final String page = Uri.parse(url).getQueryParameter(Constants.PAGE_PARAMETER);
            final Bundle extras = new Bundle();
            extras.putInt(Constants.PAGE_PARAMETER, page == null ? 0 : Integer.parseInt(page));
            cursor.setExtras(extras);
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
            return cursor;
        } catch (final Exception e) {
            if (Constants.DO_LOGGING) {
                Log.e(TAG, "Could not read " + url, e);
            }
            return null;
        }
    }

    /**
     * The element children along path ("/a/b") from node.
     */
    private static List<Node> select(Node node, String path) {
        List<Node> nodes = Collections.singletonList(node);
        for (final String name : path.substring(1).split("/")) {
            final List<Node> children = new ArrayList<>();
            for (final Node parent : nodes) {
                for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
                    if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName())) {
                        children.add(child);
                    }
                }
            }
            nodes = children;
        }
        return nodes;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read-only provider " + uri);
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only provider " + uri);
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only provider " + uri);
    }
}
