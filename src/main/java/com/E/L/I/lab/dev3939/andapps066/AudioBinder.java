package com.E.L.I.lab.dev3939.andapps066;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by AudioService and AudioCacheService. Clients cast it and take the service from
 * serviceRef, whose get() returns null once the service is gone.
 */
public class AudioBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public AudioBinder(T service) {
        // A weak reference, so holding the binder does not keep the service alive.
        serviceRef = new WeakReference<>(service);
    }
}
