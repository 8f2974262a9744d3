package com.axhive.utils;

/**
 * A Runnable that carries a parameter for its run().
 */
public abstract class RunnableWithParams<T> implements Runnable
{
	private volatile T param;

	public RunnableWithParams()
	{
	}

	public RunnableWithParams(T param)
	{
		this.param = param;
	}

	public T getParam()
	{
		return param;
	}

	public void setParam(T param)
	{
		this.param = param;
	}

	public void setAndRun(T param)
	{
		setParam(param);
		run();
	}
}
