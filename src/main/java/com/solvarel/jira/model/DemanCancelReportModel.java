/*
 * Plain bean pairing a month label with a task count. numberOfTask starts at 0 and month at null
 * until set.
 */
package com.solvarel.jira.model;

public class DemanCancelReportModel {
	
	private String month;
	private int numberOfTask;

	public String getMonth() {
		return month;
	}

	public int getNumberOfTask() {
		return numberOfTask;
	}

	public void setMonth(String month) {
		this.month = month;
	}

	public void setNumberOfTask(int numberOfTask) {
		this.numberOfTask = numberOfTask;
	}

}
