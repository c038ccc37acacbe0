/*
 * Plain bean describing one sprint by id and name, with three double figures: planned, completed
 * and ultimate. It has the same id, name, planned and completed fields as SprintAnalyzeModel, with
 * ultimate in place of capacity. Values are only stored here, never derived.
 */
package com.solvarel.jira.model;

public class WorkChargeModel {

	private String sprintId;
	private String sprintName;
	private double planned;
	private double completed;
	private double ultimate;

	public String getSprintName() {
		return sprintName;
	}

	public String getSprintId() {
		return sprintId;
	}

	public double getCompleted() {
		return completed;
	}

	public double getPlanned() {
		return planned;
	}

	public double getUltimate() {
		return ultimate;
	}

	public void setSprintName(String sprintName) {
		this.sprintName = sprintName;
	}

	public void setPlanned(double planned) {
		this.planned = planned;
	}

	public void setSprintId(String sprintId) {
		this.sprintId = sprintId;
	}

	public void setCompleted(double completed) {
		this.completed = completed;
	}

	public void setUltimate(double ultimate) {
		this.ultimate = ultimate;
	}

}
