// SKELETON (issue 8 replaces it): stand-in for Amazon in-app purchasing v1, compile-only.
package com.amazon.inapp.purchasing;

public final class Offset {
    public static final Offset BEGINNING = new Offset();
}
