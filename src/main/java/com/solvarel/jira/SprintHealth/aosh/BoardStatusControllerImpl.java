/*
 * Reads and writes BoardStatus rows through ActiveObjects, with the same find-then-first and
 * create-then-update pattern as the other controllers. Only getRecordFromAOTableByBoardType
 * returns every matching row.
 */
package com.solvarel.jira.SprintHealth.aosh;

import com.atlassian.activeobjects.external.ActiveObjects;

/**
 * BoardStatusController over the ActiveObjects service.
 */
public class BoardStatusControllerImpl implements BoardStatusController
{
    private final ActiveObjects ao;

    public BoardStatusControllerImpl(ActiveObjects ao)
    {
        this.ao = ao;
    }

    @Override
    public BoardStatus getRecordFromAOTableByBoardId(String boardId)
    {
        return first(ao.find(BoardStatus.class, "boardId = ?", boardId));
    }

    @Override
    public BoardStatus getRecordFromAOTableById(String id)
    {
        try
        {
            // A parse failure from null, empty or non-numeric text yields null instead of an
            // exception.
            return first(ao.find(BoardStatus.class, "id = ?", Integer.parseInt(id)));
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    @Override
    public BoardStatus[] getAllEntriesFromAOTable()
    {
        return ao.find(BoardStatus.class);
    }

    @Override
    public BoardStatus[] getRecordFromAOTableByBoardType(String boardType)
    {
        // Returns the array as ActiveObjects gives it: empty, not null, when no board has the
        // type.
        return ao.find(BoardStatus.class, "boardType = ?", boardType);
    }

    @Override
    public BoardStatus createRecordInAOTable(BoardStatusObject entity)
    {
        // ao.create inserts the row first; the values reach it only through the update's save.
        return updateRecordInAOTable(ao.create(BoardStatus.class), entity);
    }

    @Override
    public void deleteRecordFromAOTable(BoardStatus entity)
    {
        ao.delete(entity);
    }

    @Override
    public BoardStatus updateRecordInAOTable(BoardStatus boardStatus, BoardStatusObject boardStatusObject)
    {
        boardStatus.setBoardId(boardStatusObject.getBoardId());
        boardStatus.setBoardName(boardStatusObject.getBoardName());
        boardStatus.setBoardType(boardStatusObject.getBoardType());
        boardStatus.save();
        return boardStatus;
    }

    private static BoardStatus first(BoardStatus[] rows)
    {
        return rows.length == 0 ? null : rows[0];
    }
}
