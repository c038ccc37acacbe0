/*
 * Plain bean holding, for one status and data type, three double values and three issue maps. Each
 * map is paired by position with firstMount, secondMount and thirdMount. Nothing here ties a value
 * to its map, so callers set each one separately.
 */
package com.solvarel.jira.model;

import java.util.Map;

public class StatusTimeModel {
	private String status;
	private String dataType;
	private double firstMount;
	private double secondMount;
	private double thirdMount;

	/**
	 * These maps have no access modifier, so classes in the same package can read or replace them
	 * directly as well as through the accessors. The getters return the stored map itself, so
	 * changes made through it show up in this object. Each map is null until set.
	 */
	Map<String, String> firstMountIssues;
	Map<String, String> secondMountltIssues;
	Map<String, String> thirdMountctIssues;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public double getFirstMount() {
		return firstMount;
	}

	public void setFirstMount(double firstMount) {
		this.firstMount = firstMount;
	}

	public double getSecondMount() {
		return secondMount;
	}

	public void setSecondMount(double secondMount) {
		this.secondMount = secondMount;
	}

	public double getThirdMount() {
		return thirdMount;
	}

	public void setThirdMount(double thirdMount) {
		this.thirdMount = thirdMount;
	}

	public Map<String, String> getFirstMountIssues() {
		return firstMountIssues;
	}

	public void setFirstMountIssues(Map<String, String> firstMountIssues) {
		this.firstMountIssues = firstMountIssues;
	}

	public Map<String, String> getSecondMountltIssues() {
		return secondMountltIssues;
	}

	public void setSecondMountltIssues(Map<String, String> secondMountltIssues) {
		this.secondMountltIssues = secondMountltIssues;
	}

	public Map<String, String> getThirdMountctIssues() {
		return thirdMountctIssues;
	}

	public void setThirdMountctIssues(Map<String, String> thirdMountctIssues) {
		this.thirdMountctIssues = thirdMountctIssues;
	}

}
