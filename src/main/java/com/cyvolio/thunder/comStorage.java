/*
 * Asks StatFs about the external storage path and multiplies a block count by the block size as
 * longs, so 1000 free blocks of 4096 bytes give 4096000.
 */
package com.cyvolio.thunder;

import android.os.Environment;
import android.os.StatFs;

/**
 * Sizes of the external storage, in bytes.
 */
public class comStorage
{
	public long getAvailableExternalMemorySize()
	{
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
	}

	public long getTotalExternalMemorySize()
	{
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return stat.getBlockCountLong() * stat.getBlockSizeLong();
	}
}
