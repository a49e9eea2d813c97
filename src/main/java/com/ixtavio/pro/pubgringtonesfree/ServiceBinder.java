/*
 * Holds the service only weakly, so a screen that keeps the binder doesn't keep the service alive;
 * get() returns null once the service has been collected.
 */
package com.ixtavio.pro.pubgringtonesfree;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService return from onBind: a bound screen gets the
 * service itself through serviceReference.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
