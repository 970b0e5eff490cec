/*
 * Holds the service only weakly, so a client should call serviceReference.get() each time it needs
 * the service and check for null, rather than keep the returned object.
 */
package com.ixronia.Cheikh_Khalid_AlRachid;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService return from onBind. Clients run in the same
 * process and reach the service object through serviceReference; the reference is weak, so a
 * binder that outlives its service does not keep it in memory, and get() may then return null.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
