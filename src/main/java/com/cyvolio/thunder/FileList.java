/*
 * Browses the external storage one folder at a time and keeps mFiles in the same order as the list
 * rows, so a tapped position finds its File. showDir rebuilds both for a folder. onListItemClick
 * either goes into a folder through showDir or, for a file, returns its path and finishes.
 */
package com.cyvolio.thunder;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Browses the external storage. With the extra "TYPE" true it lists folders and .torrent files
 * and returns the tapped seed's full path as "NAME"; with false it lists folders and btndirok
 * returns the folder shown as "Path".
 */
public class FileList extends ListActivity
{
	private boolean mBSeed;
	private File mCurrentDir;
	/**
	 * Index i is the File behind list row i. showDir clears and refills it together with the
	 * adapter rows.
	 */
	private List<File> mFiles = new ArrayList<File>();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filelist);
		mBSeed = getIntent().getBooleanExtra("TYPE", false);

		Button btnOK = (Button)findViewById(R.id.btndirok);
		btnOK.setVisibility(mBSeed ? View.GONE : View.VISIBLE);
		btnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_OK, new Intent().putExtra("Path", mCurrentDir.getPath()));
				finish();
			}
		});
		((Button)findViewById(R.id.btndircancel)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		showDir(Environment.getExternalStorageDirectory());
	}

	private void showDir(File dir)
	{
		mCurrentDir = dir;
		setTitle(dir.getPath());
		mFiles.clear();
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		// The storage root gets no ".." row, so browsing never climbs above it. In any other
		// folder the parent is row 0.
		if (!dir.equals(Environment.getExternalStorageDirectory()))
		{
			mFiles.add(dir.getParentFile());
			items.add(item(R.drawable.upfoldericon, ".."));
		}
		// listFiles gives null for a folder that can't be read, which leaves only the ".." row.
		File[] files = dir.listFiles();
		if (files != null)
		{
			// Sorting by path and then making two passes puts folders first and .torrent files
			// after them, each in order: in a folder holding b/, a.torrent and a/, the rows read
			// a, b, a.torrent.
			Arrays.sort(files);
			for (File f : files)
			{
				if (f.isDirectory())
				{
					mFiles.add(f);
					items.add(item(R.drawable.foldericon, f.getName()));
				}
			}
			for (File f : files)
			{
				// Only seed mode lists files. The suffix test ignores case, so X.TORRENT shows
				// too.
				if (mBSeed && f.isFile() && f.getName().toLowerCase().endsWith(".torrent"))
				{
					mFiles.add(f);
					items.add(item(R.drawable.torrenticon, f.getName()));
				}
			}
		}
		setListAdapter(new SimpleAdapter(this, items, R.layout.filelistitem,
				new String[] { "icon", "name" }, new int[] { R.id.imgFolderType, R.id.FolderName }));
	}

	private Map<String, Object> item(int icon, String name)
	{
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("icon", icon);
		map.put("name", name);
		return map;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		File f = mFiles.get(position);
		if (f.isDirectory())
		{
			showDir(f);
		}
		else
		{
			setResult(RESULT_OK, new Intent().putExtra("NAME", f.getPath()));
			finish();
		}
	}
}
