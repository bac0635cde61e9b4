package com.dramenex.lib.net;

/**
 * The outcome of one HTTP call: the status code and, for a 200 reply, the body text.
 */
public class NetResponse
{
	private int statusCode;
	private String body;

	public int getStatusCode()
	{
		return statusCode;
	}

	public void setStatusCode(int statusCode)
	{
		this.statusCode = statusCode;
	}

	public String getBody()
	{
		return body;
	}

	public void setBody(String body)
	{
		this.body = body;
	}
}
