/*
 * Lazily created singleton that returns an SLF4J logger named after the given class.
 */
package com.dramenex.lib.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggerProvider
{
	private static LoggerProvider instance;

	public static LoggerProvider getInstance()
	{
		// Created on the first call and reused on every later call.
		if (instance == null)
		{
			instance = new LoggerProvider();
		}
		return instance;
	}

	public Logger getLogger(Class< ? > clazz)
	{
		Logger logger = LoggerFactory.getLogger(clazz);
		return logger;
	}
}
