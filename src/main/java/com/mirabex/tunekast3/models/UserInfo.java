/*
 * Holds a user's name, email and telephone strings plus a load-complete flag, each read and set
 * directly without checks.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;

public class UserInfo implements Serializable
{
	private String firstName;
	private String lastName;
	private String email;
	private String telephone;
	/**
	 * False until setLoadComplete runs; nothing here sets it from the other fields, so it can be
	 * true while they are still null.
	 */
	private boolean loadComplete;

	public String getFirstName()
	{
		return firstName;
	}

	public void setFirstName(String firstName)
	{
		this.firstName = firstName;
	}

	public String getLastName()
	{
		return lastName;
	}

	public void setLastName(String lastName)
	{
		this.lastName = lastName;
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public String getTelephone()
	{
		return telephone;
	}

	public void setTelephone(String telephone)
	{
		this.telephone = telephone;
	}

	public boolean isLoadComplete()
	{
		return loadComplete;
	}

	public void setLoadComplete(boolean loadComplete)
	{
		this.loadComplete = loadComplete;
	}
}
