package com.zenmetro.laguindonesiatimur;

import java.lang.ref.WeakReference;

/**
 * What a service returns from onBind; the client reaches the service through the weak reference.
 */
class ServiceBinder<T> extends android.os.Binder {
	public final WeakReference<T> serviceReference;

	ServiceBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
