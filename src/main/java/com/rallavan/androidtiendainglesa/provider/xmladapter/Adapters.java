package com.rallavan.androidtiendainglesa.provider.xmladapter;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.view.View;

import com.rallavan.androidtiendainglesa.provider.xmladapter.binder.CursorBinder;
import com.rallavan.androidtiendainglesa.provider.xmladapter.transformation.CursorTransformation;
import com.rallavan.androidtiendainglesa.provider.xmladapter.transformation.MapTransformation;
import com.rallavan.model.StoreBook;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds an XmlCursorAdapter from a res/xml definition:
 * <pre>
 * &lt;adapter layout="@layout/row" select="/books/book"&gt;
 *     &lt;column name="/title" view="@id/row_title" binder="StringBinder"&gt;
 *         &lt;map from="..." to="..."/&gt;
 *     &lt;/column&gt;
 *     &lt;column name="/repositoryId"/&gt;
 * &lt;/adapter&gt;
 * </pre>
 * The columns, in their order, are the projection for the REST provider and select the row
 * elements; a column with a view is bound to it by the binder of that name in the binder package,
 * through a MapTransformation holding the column's maps (none: the value as it is).
 */
public final class Adapters {

    /** The chapter lists: a library book's chapters and a store book's chapters. */
    public enum XMLCursorType {
        chapter, storechapter
    }

    private Adapters() {
    }

    /**
     * paging is true for the store lists, which load page after page and show loadingView as
     * their last row meanwhile.
     */
    public static XmlCursorAdapter loadCursorAdapter(Context context, int xmlResource,
                                                     boolean paging, View loadingView) {
        final XmlResourceParser parser = context.getResources().getXml(xmlResource);
        try {
            int layout = 0;
            String selection = null;
            final List<String> columns = new ArrayList<>();
            final List<Integer> viewIds = new ArrayList<>();
            final List<CursorBinder> binders = new ArrayList<>();
            MapTransformation transformation = null;
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                switch (parser.getName()) {
                    case "adapter":
                        layout = parser.getAttributeResourceValue(null, "layout", 0);
                        selection = parser.getAttributeValue(null, "select");
                        break;
                    case "column":
                        transformation = new MapTransformation(context);
                        final String binder = parser.getAttributeValue(null, "binder");
                        columns.add(parser.getAttributeValue(null, "name"));
                        viewIds.add(parser.getAttributeResourceValue(null, "view", 0));
                        binders.add(binder == null ? null : (CursorBinder) Class
                                .forName(CursorBinder.class.getPackage().getName() + "." + binder)
                                .getConstructor(Context.class, CursorTransformation.class)
                                .newInstance(context, transformation));
                        break;
                    case "map":
                        transformation.addStringMapping(parser.getAttributeValue(null, "from"),
                                parser.getAttributeValue(null, "to"));
                        break;
                    default:
                        break;
                }
            }
            return new XmlCursorAdapter(context, layout, selection, columns, viewIds, binders,
                    paging, loadingView);
        } catch (XmlPullParserException | IOException | ReflectiveOperationException e) {
            throw new IllegalArgumentException("Bad adapter definition " + xmlResource, e);
        } finally {
            parser.close();
        }
    }

    public static XmlCursorAdapter loadCursorAdapter(Context context, int xmlResource,
                                                     boolean paging, View loadingView,
                                                     XMLCursorType type) {
        return loadCursorAdapter(context, xmlResource, paging, loadingView);
    }

    public static XmlCursorAdapter loadCursorAdapter(Context context, int xmlResource,
                                                     boolean paging, View loadingView,
                                                     XMLCursorType type, StoreBook book) {
        return loadCursorAdapter(context, xmlResource, paging, loadingView);
    }
}
