package com.rallavan.androidtiendainglesa.utils;

import com.rallavan.androidtiendainglesa.R;

/**
 * Looks up the app's resource ids by the names that code builds at run time, such as
 * "error_404" or "style_retro_textColor".
 */
public final class AndroidResources {

    private AndroidResources() {}

    /** @return the id of the string resource of that name, or -1 when there is none. */
    public static int getStringId(String name) {
        return getId(R.string.class, name);
    }

    /** @return the id of the colour resource of that name, or -1 when there is none. */
    public static int getColorId(String name) {
        return getId(R.color.class, name);
    }

    private static int getId(Class<?> type, String name) {
        try {
            return type.getField(name).getInt(null);
        } catch (ReflectiveOperationException e) {
            return -1;
        }
    }
}
