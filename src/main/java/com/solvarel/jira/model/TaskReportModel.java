/*
 * Plain bean for one month's row: a month label, an integer task count and a double worklog value.
 * The count starts at 0 and worklog at 0.0 until set.
 */
package com.solvarel.jira.model;

public class TaskReportModel {

	private String month;
	private int numberOfTask;
	private double worklog;
	
	public String getMonth() {
		return month;
	}

	public double getWorklog() {
		return worklog;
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

	public void setWorklog(double worklog) {
		this.worklog = worklog;
	}

}
