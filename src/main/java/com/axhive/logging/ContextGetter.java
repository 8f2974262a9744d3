package com.axhive.logging;

import android.content.Context;

/**
 * Gives the logging library the application Context (for its settings and files).
 */
public interface ContextGetter
{
	Context getContext();
}
