/*
 * Translates column values through lookup tables filled in advance: one maps raw strings to
 * replacement strings, the other maps them to resource ids; unmapped values fall through
 * unchanged.
 */
package com.rallavan.androidtiendainglesa.provider.xmladapter.transformation;

import android.content.Context;
import android.database.Cursor;

import java.util.HashMap;

public class MapTransformation extends CursorTransformation {

    private final HashMap<String, String> mStringMappings = new HashMap<>();
    private final HashMap<String, Integer> mResourceMappings = new HashMap<>();

    public MapTransformation(Context context) {
        super(context);
    }

    public void addStringMapping(String colValue, String strValue) {
        mStringMappings.put(colValue, strValue);
    }

    public void addResourceMapping(String colValue, int resValue) {
        mResourceMappings.put(colValue, resValue);
    }

    @Override
    public String transform(Cursor cursor, int columnIndex) {
        String colValue = cursor.getString(columnIndex);
        String ret = colValue;
        String strValue = mStringMappings.get(colValue);

        // An unmapped value, including a null column, is returned as read from the cursor.
        if (strValue != null) {
            ret = strValue;
        }

        return ret;
    }

    @Override
    public int transformToResource(Cursor cursor, int columnIndex) {
        String colValue = cursor.getString(columnIndex);
        Integer resValue = mResourceMappings.get(colValue);
        int ret = 0;
        try {
            // With no mapping the value itself must be numeric: "42" yields 42, while "abc" or
            // null makes parseInt throw and the result stays 0.
            ret = resValue == null ? Integer.parseInt(colValue) : resValue;
        } catch (NumberFormatException ignored) {

        }
        return ret;
    }
}
