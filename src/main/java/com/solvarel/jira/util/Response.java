package com.solvarel.jira.util;

/**
 * The status code and body of an HTTP call made by Utils.doPost.
 */
public class Response
{
    private int responseCode;
    private String response;

    public int getResponseCode()
    {
        return responseCode;
    }

    public void setResponseCode(int responseCode)
    {
        this.responseCode = responseCode;
    }

    public String getResponse()
    {
        return response;
    }

    public void setResponse(String response)
    {
        this.response = response;
    }
}
