/*
 * Sends encrypted JSON envelopes by HTTP POST. post builds the envelope with buildPackage, then
 * httpPost sends it and returns a NetResponse with the status code and, on 200, the raw body text.
 * decrypt reverses buildPackage's Base64 and AES steps with the same key to read a reply's
 * context. All state is static constants, so the class needs no instance.
 */
package com.dramenex.lib.net;

import android.util.Base64;

import com.dramenex.lib.crypto.AesCipher;
import com.dramenex.lib.log.LoggerProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Posts requests to the app server. A request is
 * {"head":{"method","token"},"body":{"context":Base64(AES(params))}} sent to BASE_URL + action; the
 * reply carries its data the same way in body.context. Failures give null or a non-200 response,
 * never an exception.
 */
public class NetClient
{
	/**
	 * Action names are appended with no separator, so this must keep its trailing slash.
	 */
	public static final String BASE_URL = "http://app1.member.example:18282/";

	/** The one AES key shared with the server (16 bytes, AES-128). */
	private static final byte[] KEY = "Dk9#mQ2vLx7!Rb4Z".getBytes(StandardCharsets.US_ASCII);

	/**
	 * Both timeouts are milliseconds: 15 s to connect, 30 s to read the reply.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	private static final Logger logger = LoggerProvider.getInstance().getLogger(NetClient.class);

	public static NetResponse post(String action, String method, JSONObject params)
	{
		// Requests without a session send an empty token.
		return post("", action, method, params);
	}

	public static NetResponse post(String token, String action, String method, JSONObject params)
	{
		String body;
		try
		{
			// Any crypto or JSON failure while building is logged and becomes null, so callers
			// must check for null before reading the status.
			body = buildPackage(token, method, params).toString();
		}
		catch (Exception e)
		{
			logger.error("build package failed for " + action + ": " + e);
			return null;
		}
		return httpPost(BASE_URL + action, body);
	}

	public static JSONObject buildPackage(String token, String method, JSONObject params) throws GeneralSecurityException, JSONException
	{
		// A null params becomes {}, so an encrypted JSON object is always sent.
		String plain = (params == null ? new JSONObject() : params).toString();
		byte[] encrypted = AesCipher.encrypt(plain.getBytes(StandardCharsets.UTF_8), KEY);
		JSONObject head = new JSONObject();
		head.put("method", method);
		// org.json drops a key put with null, so mapping null to "" keeps token present in the
		// head.
		head.put("token", token == null ? "" : token);
		JSONObject body = new JSONObject();
		// NO_WRAP keeps the Base64 on one line, matching decrypt, which decodes with the same
		// flag.
		body.put("context", Base64.encodeToString(encrypted, Base64.NO_WRAP));
		JSONObject pkg = new JSONObject();
		pkg.put("head", head);
		pkg.put("body", body);
		return pkg;
	}

	/**
	 * Parses the decrypted UTF-8 text as a JSON object. Unlike post, every failure is thrown to
	 * the caller.
	 */
	public static JSONObject decrypt(String ctx) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException
	{
		byte[] plain = AesCipher.decrypt(Base64.decode(ctx, Base64.NO_WRAP), KEY);
		return new JSONObject(new String(plain, StandardCharsets.UTF_8));
	}

	private static NetResponse httpPost(String address, String body)
	{
		HttpURLConnection connection = null;
		try
		{
			logger.debug("POST " + address);
			connection = (HttpURLConnection) new URL(address).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// The fixed length must be the byte count, not the character count, because UTF-8 text
			// can be longer in bytes.
			connection.setFixedLengthStreamingMode(bytes.length);
			OutputStream out = connection.getOutputStream();
			out.write(bytes);
			out.close();

			NetResponse response = new NetResponse();
			response.setStatusCode(connection.getResponseCode());
			// Only a 200 reply gets a body; other statuses return a response whose body is null.
			if (response.getStatusCode() == HttpURLConnection.HTTP_OK)
			{
				response.setBody(readAll(connection.getInputStream()));
			}
			else
			{
				logger.warn("POST " + address + " answered " + response.getStatusCode());
			}
			return response;
		}
		catch (Exception e)
		{
			logger.error("POST " + address + " failed: " + e);
			// Connection, timeout and read errors give null rather than a response.
			return null;
		}
		finally
		{
			if (connection != null)
			{
				// Runs on every path, including both returns above.
				connection.disconnect();
			}
		}
	}

	private static String readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		int read;
		// read returns -1 only at end of stream, and each pass writes just the bytes read.
		// Example: a 5296-byte body comes as 4096 bytes, then 1200.
		while ((read = in.read(chunk)) != -1)
		{
			buffer.write(chunk, 0, read);
		}
		in.close();
		// Decoding once after all bytes are gathered keeps a multi-byte character split across two
		// chunks intact.
		return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
	}
}
