/*
 * Wraps a service in a Binder, which clients can reach through serviceReference.
 */
package com.mivorio.dev241078.app226678;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder the local services hand to their clients, which unwrap the service from it.
 */
public class ServiceBinder<S extends Service> extends Binder {
    /**
     * The reference is weak, so the binder doesn't keep the service alive, and get() can return
     * null once the service has been collected.
     */
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        serviceReference = new WeakReference<S>(service);
    }
}
