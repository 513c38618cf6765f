package com.zentaza.core;

/*
 * Sign that server returned corrupted content
 */
public class WrongContentException extends Exception
{
	private static final long serialVersionUID = -6392769042358349616L;

	public WrongContentException(String message)
	{
		super(message);
	}
}
