// Stand-in for Amazon in-app purchasing v1 (not served here): where a purchase updates request starts.
package com.amazon.inapp.purchasing;

public final class Offset {

    public static final Offset BEGINNING = new Offset();

    private Offset() {
    }
}
