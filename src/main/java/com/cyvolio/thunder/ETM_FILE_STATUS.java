/*
 * Four file states: idle, downloading, success and failed.
 */
package com.cyvolio.thunder;

enum ETM_FILE_STATUS
{
	EFS_IDLE,
	EFS_DOWNLOADING,
	EFS_SUCCESS,
	EFS_FAILED
};
