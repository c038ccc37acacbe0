/*
 * Plain bean grouping per-month figures under three names: t2m, lt and ct. For each name it keeps
 * a double value, a second double prefixed mountly, a JQL string and an issue map. Callers set all
 * of these independently, and nothing here computes one from another.
 */
package com.solvarel.jira.model;

import java.util.Map;

public class T2mLtCtModel {
	private String month;
	private double t2m;
	private double lt;
	private double ct;
	
	private double mountlyT2m;
	private double mountlyLt;
	private double mountlyCt;
	
	/**
	 * The JQL strings are stored as given, and this class neither builds nor runs them.
	 */
	private String t2mJql;
	private String ltJql;
	private String ctJql;
	
	/**
	 * These maps have no access modifier, so same-package classes can reach them directly. Their
	 * getters hand back the stored reference itself, and each map stays null until its setter
	 * runs.
	 */
	Map<String, String> t2mIssues;
	Map<String, String> ltIssues;
	Map<String, String> ctIssues;
	 
	public double getCt() {
		return ct;
	}

	public double getLt() {
		return lt;
	}

	public double getT2m() {
		return t2m;
	}

	public String getMonth() {
		return month;
	}

	public void setCt(double ct) {
		this.ct = ct;
	}

	public void setLt(double lt) {
		this.lt = lt;
	}

	public void setMonth(String month) {
		this.month = month;
	}

	public void setT2m(double t2m) {
		this.t2m = t2m;
	}

	public String getT2mJql() {
		return t2mJql;
	}

	public void setT2mJql(String t2mJql) {
		this.t2mJql = t2mJql;
	}

	public String getLtJql() {
		return ltJql;
	}

	public void setLtJql(String ltJql) {
		this.ltJql = ltJql;
	}

	public String getCtJql() {
		return ctJql;
	}

	public void setCtJql(String ctJql) {
		this.ctJql = ctJql;
	}

	public Map<String, String> getT2mIssues() {
		return t2mIssues;
	}

	public void setT2mIssues(Map<String, String> t2mIssues) {
		this.t2mIssues = t2mIssues;
	}

	public Map<String, String> getLtIssues() {
		return ltIssues;
	}

	public void setLtIssues(Map<String, String> ltIssues) {
		this.ltIssues = ltIssues;
	}

	public Map<String, String> getCtIssues() {
		return ctIssues;
	}

	public void setCtIssues(Map<String, String> ctIssues) {
		this.ctIssues = ctIssues;
	}

	public double getMountlyT2m() {
		return mountlyT2m;
	}

	public void setMountlyT2m(double mountlyT2m) {
		this.mountlyT2m = mountlyT2m;
	}

	public double getMountlyLt() {
		return mountlyLt;
	}

	public void setMountlyLt(double mountlyLt) {
		this.mountlyLt = mountlyLt;
	}

	public double getMountlyCt() {
		return mountlyCt;
	}

	public void setMountlyCt(double mountlyCt) {
		this.mountlyCt = mountlyCt;
	}
		
}
