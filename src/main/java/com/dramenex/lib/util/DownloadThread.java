/*
 * Thread that fetches a URL with HTTP GET into memory, writes it to a file path and reports the
 * outcome to onFinished, which subclasses implement and which runs on this thread. run calls
 * saveFromUrl, which calls fetchBytes and readStream. An interrupt seen before the request or
 * after any read chunk ends the download as a failure. An existing destination file is replaced
 * through a temporary file.
 */
package com.dramenex.lib.util;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class DownloadThread extends Thread
{
	protected String filePath;
	protected String url;

	public DownloadThread(String path, String url)
	{
		filePath = path;
		this.url = url;
	}

	protected abstract void onFinished(boolean success);

	/**
	 * Returns false for an empty URL, a non-200 response, an interrupt or any exception, all
	 * caught here.
	 */
	private boolean saveFromUrl(String fileUrl, String destinationDir)
	{
		boolean ret = false;
		try
		{
			if (!this.isInterrupted())
			{
				byte[] data = fetchBytes(fileUrl);
				if (data != null)
				{
					if (StorageUtil.exists(destinationDir) == false)
					{
						File f = StorageUtil.getFile(destinationDir);
						BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f));
						try
						{
							bos.write(data);
						}
						finally
						{
							bos.close();
						}
						ret = true;
					}
					else
					{
						boolean isRenamed = false;
						// Keeps the destination's directory and extension with the current
						// milliseconds as the name, e.g. /sd/a.png becomes /sd/<millis>.png.
						String tmpFileName = destinationDir.substring(0, destinationDir.lastIndexOf("/") + 1) + String.valueOf(System.currentTimeMillis())
								+ (destinationDir.lastIndexOf(".") < 0 ? "" : destinationDir.substring(destinationDir.lastIndexOf(".")));

						File f = StorageUtil.getFile(tmpFileName);
						BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f));
						try
						{
							bos.write(data);
						}
						finally
						{
							bos.close();
						}

						if (f.exists())
						{
							// The old file goes first so the rename can take its name; success is
							// reported only if the rename succeeds.
							StorageUtil.delete(destinationDir);
							isRenamed = StorageUtil.rename(tmpFileName, destinationDir);
							StorageUtil.delete(tmpFileName);
						}

						ret = isRenamed;
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return ret;
	}

	private byte[] readStream(InputStream inStream) throws IOException
	{
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = -1;
		while ((len = inStream.read(buffer)) != -1)
		{
			// Checked after each chunk of up to 1024 bytes; on interrupt the partial data is
			// dropped and null returned, which saveFromUrl treats as failure.
			if (this.isInterrupted())
			{
				outStream.reset();
				outStream.close();
				inStream.close();
				return null;
			}

			outStream.write(buffer, 0, len);
		}
		outStream.close();
		inStream.close();
		return outStream.toByteArray();
	}

	private byte[] fetchBytes(String path) throws IOException
	{
		byte[] data = null;

		if (!path.equals(""))
		{
			URL url = new URL(path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5 * 1000);
			conn.setRequestMethod("GET");
			// For error statuses such as 404, getInputStream throws IOException before the code
			// check below runs.
			InputStream inputStream = conn.getInputStream();
			try
			{
				if (conn.getResponseCode() == 200)
				{
					data = readStream(inputStream);
				}
			}
			finally
			{
				inputStream.close();
				conn.disconnect();
			}
		}

		return data;
	}

	@Override
	public void run()
	{
		super.run();
		onFinished(saveFromUrl(url, filePath));
	}

	public String getFilePath()
	{
		return filePath;
	}

}
