/*
 * Pairs a task id with its running-status snapshot.
 */
package com.cyvolio.thunder;

class ETM_RUNNING_TASK_INFO
{
	int _task_id;
	ETM_RUNNING_STATUS taskStatus;
};
