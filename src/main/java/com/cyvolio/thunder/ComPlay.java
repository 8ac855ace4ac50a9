/*
 * Opens a file with whatever app accepts ACTION_VIEW for its MIME type, and shows a long toast
 * when no app answers.
 */
package com.cyvolio.thunder;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;

/**
 * Opens a downloaded file with the app that handles its type.
 */
public class ComPlay
{
	public void uiOpenFile(String filepath, String fileName, Activity activity)
	{
		String ext = "";
		int dot = fileName.lastIndexOf('.');
		if (dot != -1)
		{
			ext = fileName.substring(dot + 1).toLowerCase();
		}
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		if (type == null)
		{
			type = "*/*";
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(filepath, fileName)), type);
		try
		{
			activity.startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			Toast.makeText(activity, "没有可以打开此文件的程序", Toast.LENGTH_LONG).show();
		}
	}
}
