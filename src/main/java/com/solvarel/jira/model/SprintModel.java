/*
 * Holds one sprint's id, name and four dates as plain fields with no logic.
 */
package com.solvarel.jira.model;

import java.util.Date;

/**
 * One completed sprint of a board, as read from the sprint table.
 */
public class SprintModel {
	private String id;
	private String name;
	/**
	 * The getters hand back the stored Date objects themselves, so a caller that changes one
	 * changes this model.
	 */
	private Date startDate;
	private Date endDate;
	/**
	 * The planned start and end dates are kept apart from the activated and completed dates, and
	 * no date is checked against another.
	 */
	private Date activatedDate;
	private Date completedDate;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public Date getActivatedDate() {
		return activatedDate;
	}

	public void setActivatedDate(Date activatedDate) {
		this.activatedDate = activatedDate;
	}

	public Date getCompletedDate() {
		return completedDate;
	}

	public void setCompletedDate(Date completedDate) {
		this.completedDate = completedDate;
	}
}
