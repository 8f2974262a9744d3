/*
 * Holds a success flag and a reference number string; success reads false and refNumber null until
 * their setters run.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;

public class TextStation implements Serializable
{
	private boolean success;
	private String refNumber;

	public boolean isSuccess()
	{
		return success;
	}

	public void setSuccess(boolean success)
	{
		this.success = success;
	}

	public String getRefNumber()
	{
		return refNumber;
	}

	public void setRefNumber(String refNumber)
	{
		this.refNumber = refNumber;
	}
}
