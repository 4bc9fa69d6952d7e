/*
 * Holds the outcome of a session check as three bean properties; check stays false and the two
 * strings stay null until they are set.
 */
package ru.tornevio.dto;

import java.io.Serializable;

/**
 * Result of the session check: whether the user is logged in, with the login and e-mail.
 */
public class CheckObject implements Serializable
{
	private boolean check;
	private String email;
	private String login;

	public boolean getCheck()
	{
		return check;
	}

	public void setCheck(boolean check)
	{
		this.check = check;
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public String getLogin()
	{
		return login;
	}

	public void setLogin(String login)
	{
		this.login = login;
	}
}
