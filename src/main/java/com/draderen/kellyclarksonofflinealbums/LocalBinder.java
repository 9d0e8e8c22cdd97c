/*
 * Binder for local binding: a client casts the IBinder it gets from binding to this type and calls
 * getService to reach the service object directly.
 */
package com.draderen.kellyclarksonofflinealbums;

import android.os.Binder;

/**
 * Hands a client in the same process the bound service itself.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
