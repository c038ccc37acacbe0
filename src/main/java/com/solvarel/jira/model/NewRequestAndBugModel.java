/*
 * Plain bean holding, for one month name, two integer counts: bugCount and newRequestCount. Both
 * counts start at 0, and monthName starts at null, until their setters are called.
 */
package com.solvarel.jira.model;

public class NewRequestAndBugModel {

	private int bugCount;
	private int newRequestCount;
	private String monthName;

	public int getBugCount() {
		return bugCount;
	}

	public void setBugCount(int bugCount) {
		this.bugCount = bugCount;
	}

	public int getNewRequestCount() {
		return newRequestCount;
	}

	public void setNewRequestCount(int newRequestCount) {
		this.newRequestCount = newRequestCount;
	}

	public String getMonthName() {
		return monthName;
	}

	public void setMonthName(String monthName) {
		this.monthName = monthName;
	}

}
