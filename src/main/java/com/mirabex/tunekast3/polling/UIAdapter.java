/*
 * Shows a model in the UI, then runs complete.
 */
package com.mirabex.tunekast3.polling;

public interface UIAdapter<T>
{
	void updateUI(T model, Runnable complete);
}
