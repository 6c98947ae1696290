package com.zenmetro.laguindonesiatimur;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a service's onBind returns: the client reaches the service through the reference, whose
 * target may be gone once the service is destroyed.
 */
public class ServiceBinder<T> extends Binder {

	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
