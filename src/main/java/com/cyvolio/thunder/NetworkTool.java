/*
 * Fetches a URL with HttpURLConnection, waiting up to 5 s to connect and 10 s per read. It copies
 * the body in 1024-byte chunks into memory and then decodes it as UTF-8. Any status other than 200
 * gives null, and so does any exception, which is logged first.
 */
package com.cyvolio.thunder;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkTool
{
	/**
	 * The body of an HTTP GET as UTF-8 text, or null when the request fails.
	 */
	public static String getContent(Context context, String url)
	{
		try
		{
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				return null;
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len;
			while ((len = is.read(buf)) != -1)
			{
				out.write(buf, 0, len);
			}
			is.close();
			return out.toString("UTF-8");
		}
		catch (Exception e)
		{
			ThunderLog.e("NetworkTool", e.toString());
			return null;
		}
	}
}
