package com.mirabex.tunekast3.utils;

import java.net.SocketTimeoutException;

/**
 * Result of an asynchronous load, delivered on the thread of the HandlerWrapper the load was given.
 */
public interface DataCallback<T>
{
	void onReady(T data);

	void onError(Exception ex);

	void onTimeout(SocketTimeoutException ex);
}
