/*
 * Plain bean describing one sprint by id and name, together with three double figures: planned,
 * completed and capacity. No value is derived here, and each field holds only what its setter was
 * given. The doubles start at 0.0 and the strings at null.
 */
package com.solvarel.jira.model;

public class SprintAnalyzeModel {

	private String sprintId;
	private String sprintName;
	private double planned;
	private double completed;
	private double capacity;

	public String getSprintId() {
		return sprintId;
	}

	public double getCapacity() {
		return capacity;
	}

	public double getCompleted() {
		return completed;
	}

	public double getPlanned() {
		return planned;
	}

	public String getSprintName() {
		return sprintName;
	}

	public void setSprintId(String sprintId) {
		this.sprintId = sprintId;
	}

	public void setCapacity(double capacity) {
		this.capacity = capacity;
	}

	public void setCompleted(double completed) {
		this.completed = completed;
	}

	public void setPlanned(double planned) {
		this.planned = planned;
	}

	public void setSprintName(String sprintName) {
		this.sprintName = sprintName;
	}

}
