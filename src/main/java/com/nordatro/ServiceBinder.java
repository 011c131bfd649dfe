package com.nordatro;

import android.os.Binder;

/**
 * Binder handed to local clients, giving them the bound service itself.
 */
public class ServiceBinder<T> extends Binder
{
	private final T service;

	public ServiceBinder(T service)
	{
		this.service = service;
	}

	public T getService()
	{
		// Returns the instance itself, so only callers in the service's own process can use it.
		return service;
	}
}
