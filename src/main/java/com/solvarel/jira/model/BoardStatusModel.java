package com.solvarel.jira.model;

/**
 * One board on the board status page; status tells whether the monthly service calculates it.
 */
public class BoardStatusModel {
	private String boardId;
	private String boardName;
	private String boardType;
	private boolean status;

	public String getBoardId() {
		return boardId;
	}

	public void setBoardId(String boardId) {
		this.boardId = boardId;
	}

	public String getBoardName() {
		return boardName;
	}

	public void setBoardName(String boardName) {
		this.boardName = boardName;
	}

	public String getBoardType() {
		return boardType;
	}

	public void setBoardType(String boardType) {
		this.boardType = boardType;
	}

	public boolean isStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}
}
