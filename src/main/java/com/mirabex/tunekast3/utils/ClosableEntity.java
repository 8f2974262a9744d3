package com.mirabex.tunekast3.utils;

/**
 * An owner of asynchronous work that may close before the work completes.
 */
public interface ClosableEntity
{
	boolean isClosed();
}
