/*
 * Lets a bound client call the service, and holds it only weakly so the binder never keeps it
 * alive.
 */
package com.privinor.ostsamuraix;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder handed to the clients of a local service, through which they reach the service. */
public class ServiceBinder<T> extends Binder
{
	/** The service, held weakly so a client cannot keep it alive. */
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service)
	{
		serviceReference = new WeakReference<>(service);
	}
}
