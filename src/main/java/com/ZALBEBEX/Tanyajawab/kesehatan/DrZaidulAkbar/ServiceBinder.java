package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. Its clients get the service through
 * serviceRef.get().
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef=new WeakReference<>(service);
    }
}
