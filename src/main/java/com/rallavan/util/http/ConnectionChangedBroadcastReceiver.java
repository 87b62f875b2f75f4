/*
 * Passes each broadcast it receives on to IgnitedHttp.updateProxySettings. Which broadcasts arrive
 * depends on how the receiver is registered.
 */
package com.rallavan.util.http;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Updates the client's proxy settings when the active network changes.
 */
public class ConnectionChangedBroadcastReceiver extends BroadcastReceiver
{
    /**
     * The client whose proxy settings are refreshed.
     */
    private final IgnitedHttp ignitedHttp;

    public ConnectionChangedBroadcastReceiver( IgnitedHttp ignitedHttp )
    {
        this.ignitedHttp = ignitedHttp;
    }

    @Override
    public void onReceive( Context context, Intent intent )
    {
        ignitedHttp.updateProxySettings( context );
    }
}
