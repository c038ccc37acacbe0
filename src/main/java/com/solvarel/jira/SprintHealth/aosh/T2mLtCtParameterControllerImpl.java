/*
 * Stores start and end status settings per board and type through ActiveObjects. The
 * board-and-type lookup returns one row or null, and create inserts a row and fills it through
 * updateRecordInAOTable. Every write replaces all columns of the row.
 */
package com.solvarel.jira.SprintHealth.aosh;

import com.atlassian.activeobjects.external.ActiveObjects;

/**
 * T2mLtCtParameterController over the ActiveObjects service.
 */
public class T2mLtCtParameterControllerImpl implements T2mLtCtParameterController
{
    private final ActiveObjects ao;

    public T2mLtCtParameterControllerImpl(ActiveObjects ao)
    {
        this.ao = ao;
    }

    @Override
    public T2mLtCtParameter getRecordFromAOTableByBoardIdAndType(String boardId, String type)
    {
        // Unlike the aging lookup, this one matches a real type column. Board ids are Strings, so
        // a row stored under "default" is found only when "default" is passed; no other board
        // falls back to it here.
        return first(ao.find(T2mLtCtParameter.class, "boardId = ? AND type = ?", boardId, type));
    }

    @Override
    public T2mLtCtParameter getRecordFromAOTableById(String id)
    {
        try
        {
            return first(ao.find(T2mLtCtParameter.class, "id = ?", Integer.parseInt(id)));
        }
        catch (NumberFormatException e)
        {
            // Null, empty or non-numeric ids land here and give null.
            return null;
        }
    }

    @Override
    public T2mLtCtParameter[] getAllEntriesFromAOTable()
    {
        return ao.find(T2mLtCtParameter.class);
    }

    @Override
    public T2mLtCtParameter createRecordInAOTable(T2mLtCtParameterObject t2mLtCtParameterObject)
    {
        return updateRecordInAOTable(ao.create(T2mLtCtParameter.class), t2mLtCtParameterObject);
    }

    @Override
    public void deleteRecordFromAOTable(T2mLtCtParameter t2mLtCtParameter)
    {
        ao.delete(t2mLtCtParameter);
    }

    @Override
    public T2mLtCtParameter updateRecordInAOTable(T2mLtCtParameter t2mLtCtParameter, T2mLtCtParameterObject t2mLtCtParameterObject)
    {
        t2mLtCtParameter.setBoardId(t2mLtCtParameterObject.getBoardId());
        t2mLtCtParameter.setBoardName(t2mLtCtParameterObject.getBoardName());
        t2mLtCtParameter.setType(t2mLtCtParameterObject.getType());
        t2mLtCtParameter.setStartStatus(t2mLtCtParameterObject.getStartStatus());
        t2mLtCtParameter.setEndStatus(t2mLtCtParameterObject.getEndStatus());
        t2mLtCtParameter.setIssueTypeId(t2mLtCtParameterObject.getIssueTypeId());
        t2mLtCtParameter.setIssueTypeName(t2mLtCtParameterObject.getIssueTypeName());
        t2mLtCtParameter.setExceptionStatusId(t2mLtCtParameterObject.getExceptionStatusId());
        t2mLtCtParameter.setExceptionStatusName(t2mLtCtParameterObject.getExceptionStatusName());
        t2mLtCtParameter.setIsIncludeStory(t2mLtCtParameterObject.getIsIncludeStory());
        t2mLtCtParameter.save();
        return t2mLtCtParameter;
    }

    private static T2mLtCtParameter first(T2mLtCtParameter[] rows)
    {
        return rows.length == 0 ? null : rows[0];
    }
}
