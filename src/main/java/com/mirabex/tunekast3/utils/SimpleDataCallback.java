package com.mirabex.tunekast3.utils;

import com.axhive.utils.RunnableWithParams;

import java.net.SocketTimeoutException;

/**
 * DataCallback that runs itself with the result as its parameter; a failure runs it with null.
 */
public abstract class SimpleDataCallback<T> extends RunnableWithParams<T> implements DataCallback<T>
{
	@Override
	public void onReady(T data)
	{
		setParam(data);
		run();
	}

	@Override
	public void onError(Exception ex)
	{
		setParam(null);
		run();
	}

	@Override
	public void onTimeout(SocketTimeoutException ex)
	{
		setParam(null);
		run();
	}
}
