package com.rallavan.androidtiendainglesa.utils;

/**
 * The outcome of a billing operation: the billing service's response code (0 is success, 1 the
 * user cancelled, 3 billing unavailable, 6 an error) and a message.
 */
public class IabResult {

    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response " + response + ")";
    }
}
