package com.rallavan.androidtiendainglesa.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays the phone for one of the app's services: one instance that the app's binds reach and that
 * its starts run on.
 */
public class ServiceHarness<S extends Service> {

    protected final Application app = RuntimeEnvironment.getApplication();
    private final ServiceController<S> service;
    private int startId;

    public ServiceHarness(Class<S> serviceClass) {
        service = Robolectric.buildService(serviceClass).create();
        final Intent bind = new Intent(app, serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, serviceClass), service.get().onBind(bind));
    }

    /** Runs the service starts the app asked for; true if there was one. */
    public boolean runStartedServices() {
        boolean ran = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.withIntent(intent).startCommand(0, ++startId);
            ran = true;
        }
        return ran;
    }
}
