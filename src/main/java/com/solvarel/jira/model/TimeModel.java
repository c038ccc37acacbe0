package com.solvarel.jira.model;

/**
 * A month of a year; the month runs from 1 to 12.
 */
public class TimeModel {
	private int month;
	private int year;

	public int getMonth() {
		return month;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}
}
