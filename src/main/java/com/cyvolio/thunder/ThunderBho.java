/*
 * Turns an incoming Intent into a download address and opens the matching task dialog on the
 * Thunder activity given to the constructor. getBhoUri picks the address, and sendBhoUriToThunder
 * routes it. Both dialogs start for a result with request code 0.
 */
package com.cyvolio.thunder;

import android.content.Intent;
import android.os.Bundle;

import java.net.URLDecoder;

public class ThunderBho 
{
	private  Thunder thunder;
	
    public ThunderBho(Thunder t)
    {
    	thunder = t;
    }
	
    public int sendBhoUriToThunder(String this_uri)
    {   	
		ThunderLog.i("b sendBhoUriToThunder", this_uri);
		Intent NewTaskIntent;

		// A string beginning with "file" is treated as a local seed file; anything else is passed
		// through unchanged as a URL with TYPE 0.
		if (this_uri.indexOf("file") == 0) {
			Bundle ibundle = new Bundle();
			ibundle.putString("SEEDPATH",URLDecoder.decode(this_uri
					.substring("file://".length())));
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {

				e.printStackTrace();
			}
			NewTaskIntent = new Intent(thunder,DialogBtTaskInfo.class);
			NewTaskIntent.putExtras(ibundle);
			thunder.startActivityForResult(NewTaskIntent, 0);
		} else {
			Bundle ibundle = new Bundle();
			ibundle.putString("URL", this_uri);
			ibundle.putInt("TYPE", 0);
			NewTaskIntent = new Intent(thunder,DialogNewTask.class);
			NewTaskIntent.putExtras(ibundle);
			thunder.startActivityForResult(NewTaskIntent, 0);
		}

		ThunderLog.i("a sendBhoUriToThunder", this_uri);
		return 0;
	}
   	
	public String getBhoUri(Intent intent)
	{
		String this_uri;
		String this_action;
		int    this_flag;

		this_action = intent.getAction();

		// No address is returned for launcher starts or relaunches from recents, so those open the
		// app without creating a task.
		if (Intent.ACTION_MAIN.equals(this_action)) {
			this_uri = null;
		} else {
			this_flag = intent.getFlags();

			if ((this_flag & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
				this_uri = null;
			} else if ((intent.getAction() != null)
					&& (intent.getAction()
							.equalsIgnoreCase("uc.ucdl.intent.action.NEW_TASK"))) {
				this_uri = intent.getStringExtra("ref");

			} else {
				this_uri = intent.getDataString();

				if (this_uri != null) {
					this_uri = this_uri.replace("\r\n", "");
				}
			}
		}

		return this_uri;
	}
} // end of ThunderBho
