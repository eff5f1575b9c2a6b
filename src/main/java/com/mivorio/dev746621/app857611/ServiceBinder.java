/*
 * Holding the binder does not keep the service alive; serviceRef.get() returns null once it is
 * collected.
 */
package com.mivorio.dev746621.app857611;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** What a local service hands its clients on binding: a weak reference to itself. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
