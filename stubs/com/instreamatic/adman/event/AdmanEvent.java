// Stand-in for the Instreamatic Adman SDK class com.instreamatic.adman.event.AdmanEvent (the SDK is not available here).
package com.instreamatic.adman.event;

public class AdmanEvent
{
	public enum Type
	{
		PREPARE, NONE, FAILED, READY, STARTED, COMPLETED
	}

	public interface Listener
	{
		void onAdmanEvent(AdmanEvent event);
	}

	private final Type type;

	public AdmanEvent(Type type)
	{
		this.type = type;
	}

	public Type getType()
	{
		return type;
	}
}
