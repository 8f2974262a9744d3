/*
 * A ModelAdapter that also keeps stream metadata; PollingController refreshes when that metadata
 * changes.
 */
package com.mirabex.tunekast3.polling;

public abstract class MetadataDrivenModelAdapter<T> implements ModelAdapter<T>
{
	public abstract String getMetadata();

	public abstract void setMetadata(String metadata);

	public abstract boolean hasMetadata();

	public abstract void setHasMetadata(boolean hasMetadata);
}
