package com.rallavan.util;

import java.util.Locale;

public final class StringUtils {

    private StringUtils() {
        super();
    }

    /**
     * Lower case words joined by underscores: "RemoteImages" and "remote-images" give
     * "remote_images".
     */
    public static String underscore(String camelCasedWord) {
        return camelCasedWord.replaceAll("([a-z\\d])([A-Z])", "$1_$2").replace('-', '_')
                .toLowerCase(Locale.US);
    }
}
