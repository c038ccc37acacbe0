/*
 * Plain bean of string parameters keyed by parameterId: a board name, a type, start and end status
 * names, an issue type name and an exception status name. Every field is a String that stays null
 * until its setter runs, and no accessor checks or converts its value.
 */
package com.solvarel.jira.model;

public class T2mLtCtParameterModel {
	
	private String parameterId;
	private String boardName;
	private String type;
	/**
	 * Start and end status names are kept in separate fields, and nothing here checks that they
	 * differ or that they name existing statuses.
	 */
	private String startStatusName;
	private String endStatusName;
	private String issueTypeName;
	private String exceptionStatusName;

	public String getBoardName() {
		return boardName;
	}

	public String getType() {
		return type;
	}

	public String getEndStatusName() {
		return endStatusName;
	}

	public String getParameterId() {
		return parameterId;
	}

	public String getStartStatusName() {
		return startStatusName;
	}

	public String getExceptionStatusName() {
		return exceptionStatusName;
	}

	public String getIssueTypeName() {
		return issueTypeName;
	}

	public void setBoardName(String boardName) {
		this.boardName = boardName;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setEndStatusName(String endStatusName) {
		this.endStatusName = endStatusName;
	}

	public void setParameterId(String parameterId) {
		this.parameterId = parameterId;
	}

	public void setStartStatusName(String startStatusName) {
		this.startStatusName = startStatusName;
	}

	public void setExceptionStatusName(String exceptionStatusName) {
		this.exceptionStatusName = exceptionStatusName;
	}

	public void setIssueTypeName(String issueTypeName) {
		this.issueTypeName = issueTypeName;
	}

}
