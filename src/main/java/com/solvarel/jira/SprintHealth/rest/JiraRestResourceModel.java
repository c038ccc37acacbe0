/*
 * Response body shared by both sprint capability endpoints, serialized through JAXB annotations on
 * its fields. It carries an error flag string, a message for the user and the capasity value,
 * which the write endpoint always leaves empty.
 */
package com.solvarel.jira.SprintHealth.rest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Replies from both endpoints use this root element name. The error field is written under the
 * capitalised name "Error", while the other two keep their field names.
 */
@XmlRootElement(name = "addNewSprintCapability")
@XmlAccessorType(XmlAccessType.FIELD)
public class JiraRestResourceModel {
	
	/**
	 * JAXB needs this no-argument constructor to create instances when it reads the model.
	 */
	public JiraRestResourceModel () {
		
	}

	@XmlElement(name = "Error")
    private String error;
	
	@XmlElement(name = "returnMessage")
    private String returnMessage;
	
	@XmlElement(name = "capasity")
    private String capasity;
	

	public JiraRestResourceModel(String error, String returnMessage, String capasity) {
		this.error = error;
		this.returnMessage = returnMessage;
		this.capasity = capasity;
	}


	public String getError() {
		return error;
	}


	public void setError(String error) {
		this.error = error;
	}


	public String getReturnMessage() {
		return returnMessage;
	}


	public void setReturnMessage(String returnMessage) {
		this.returnMessage = returnMessage;
	}


	public String getCapasity() {
		return capasity;
	}


	public void setCapasity(String capasity) {
		this.capasity = capasity;
	}
}
