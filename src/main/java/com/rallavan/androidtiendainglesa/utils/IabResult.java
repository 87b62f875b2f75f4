// SKELETON (issue 8 replaces it), compile-only.
package com.rallavan.androidtiendainglesa.utils;

public class IabResult {
    public boolean isSuccess() { return false; }
    public int getResponse() { return 6; }
}
