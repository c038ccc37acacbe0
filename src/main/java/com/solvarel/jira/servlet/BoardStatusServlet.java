/*
 * Serves a board selection screen backed by a store of saved boards. GET and POST with
 * process=initial turn a submitted board list into rows flagged by whether each board already has
 * a stored record. POST with process=save_board_status replaces every stored record with the
 * submitted list. Other GET requests render the outer page with the Jira base URL. Both handlers
 * redirect anonymous users to login first, and the board list always arrives as a JSON array of
 * strings, each string holding its own JSON array of id, name and type.
 */
package com.solvarel.jira.servlet;

import com.solvarel.jira.SprintHealth.aosh.BoardStatus;
import com.solvarel.jira.SprintHealth.aosh.BoardStatusController;
import com.solvarel.jira.SprintHealth.aosh.BoardStatusObject;
import com.solvarel.jira.model.BoardStatusModel;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.google.common.collect.Maps;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BoardStatusServlet extends HttpServlet {
    private static final Logger log = LoggerFactory.getLogger(BoardStatusServlet.class);
    /**
     * The outer page is rendered on plain GET, while the detail template renders the board rows
     * built by getContextProvider.
     */
    private static final String BOARD_STATUS_TEMPLATE = "/templates/topscreens/boardStatus.vm";
    private static final String BOARD_STATUS_DETAIL_TEMPLATE = "/templates/topscreens/boardStatusDetail.vm";

    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final LoginUriProvider loginUriProvider;
    private final TemplateRenderer templateRenderer;
    /**
     * Store for the selected boards: getContextProvider looks records up in it by board id, and
     * the save path and deleteAllRecord create and remove its records.
     */
    private final BoardStatusController boardStatusController;

    protected BoardStatusServlet(final JiraAuthenticationContext jiraAuthenticationContext, final LoginUriProvider loginUriProvider,
                                          final TemplateRenderer templateRenderer, BoardStatusController boardStatusController) {
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.loginUriProvider = loginUriProvider;
        this.templateRenderer = templateRenderer;
        this.boardStatusController = boardStatusController;
    }

    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        Map<String, Object> context = Maps.newHashMap();

        // An anonymous request is sent to the login page with its own URL as the return target, so
        // nothing else runs for it.
        if (null == jiraAuthenticationContext.getLoggedInUser()) {
            redirectToLogin(req, resp);
        } else {
            final ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
            // A missing process parameter becomes an empty string, which fails the "initial" test
            // and so falls through to the outer page.
            String process = req.getParameter("process") == null ? "" : req.getParameter("process").trim();
            String jiraBaseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
            if (null != user) {
                if (process.equalsIgnoreCase("initial"))
                {
                    // The value must parse to a JSON array, or the cast inside getContextProvider
                    // throws ClassCastException.
                    String boardList = req.getParameter("boardList") == null ? "" : req.getParameter("boardList").trim();
                    context = getContextProvider(context, boardList);
                    templateRenderer.render(BOARD_STATUS_DETAIL_TEMPLATE, context, resp.getWriter());
                }
                else
                {
                    // Only the outer page receives the base URL; the detail branch puts just the
                    // board rows into the context.
                    context.put("jiraBaseUrl", jiraBaseUrl);
                    templateRenderer.render(BOARD_STATUS_TEMPLATE, context, resp.getWriter());
                }
            }
        }
    }

    @Override
    protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        Map<String, Object> context = Maps.newHashMap();

        if (null == jiraAuthenticationContext.getLoggedInUser()) {
            redirectToLogin(req, resp);
        } else {
            final ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
            String process = req.getParameter("process") == null ? "" : req.getParameter("process").trim();
            if (null != user) {
                // On success this branch writes no body and leaves the response status at its
                // default.
                if (process.equalsIgnoreCase("save_board_status"))
                {
                    String boardList = req.getParameter("boardList") == null ? "" : req.getParameter("boardList").trim();
                    JsonParser parser = new JsonParser();
                    JsonArray jsonBoardListArray = (JsonArray) parser.parse(boardList);
                    // the stored boards go only once the new list has been read
                    deleteAllRecord();
                    for (int i = 0; i < jsonBoardListArray.size(); i++)
                    {
                        // each row is itself a JSON array string: [boardId, boardName, boardType]
                        JsonElement jsonTableRowElement = jsonBoardListArray.get(i);
                        // Each element is read with getAsString and parsed a second time, so a row
                        // must be a JSON string, not a nested array, and must hold at least three
                        // entries.
                        JsonArray jsonTableRowArray = (JsonArray) parser.parse(jsonTableRowElement.getAsString());
                        String boardId = jsonTableRowArray.get(0).getAsString();
                        String boardName = jsonTableRowArray.get(1).getAsString();
                        String boardType = jsonTableRowArray.get(2).getAsString();

                        BoardStatusObject boardStatusObject = new BoardStatusObject();
                        boardStatusObject.setBoardId(boardId);
                        boardStatusObject.setBoardName(boardName);
                        boardStatusObject.setBoardType(boardType);

                        // A null result is the only failure signal checked here; any exception
                        // from the controller leaves whatever rows were already created.
                        BoardStatus boardStatus = boardStatusController.createRecordInAOTable(boardStatusObject);
                        if (boardStatus == null)
                        {
                            // custom status tells the client the save failed; partial data is discarded
                            resp.setStatus(3333);
                            deleteAllRecord();
                            return;
                        }
                    }
                }
                else if (process.equalsIgnoreCase("initial"))
                {
                    String boardList = req.getParameter("boardList") == null ? "" : req.getParameter("boardList").trim();
                    context = getContextProvider(context, boardList);
                    templateRenderer.render(BOARD_STATUS_DETAIL_TEMPLATE, context, resp.getWriter());
                }
            }
        }
    }

    /**
     * Builds one BoardStatusModel per submitted row, in input order, and stores the list under
     * "boardList". For example, an input whose single element is the string ["12","Alpha","scrum"]
     * yields one model with id 12, name Alpha, type scrum, and status true only if a record for
     * board 12 is already stored.
     */
    private Map<String, Object> getContextProvider(Map<String, Object> context, String boardList)
    {
        JsonParser parser = new JsonParser();
        JsonArray jsonBoardListArray = (JsonArray) parser.parse(boardList);
        List<BoardStatusModel> boardStatusModelList = new ArrayList<>();
        for (int i = 0; i < jsonBoardListArray.size(); i++) {
            JsonElement jsonTableRowElement = jsonBoardListArray.get(i);
            JsonArray jsonTableRowArray = (JsonArray) parser.parse(jsonTableRowElement.getAsString());
            String boardId = jsonTableRowArray.get(0).getAsString();
            String boardName = jsonTableRowArray.get(1).getAsString();
            String boardType = jsonTableRowArray.get(2).getAsString();

            BoardStatusModel boardStatusModel = new BoardStatusModel();
            boardStatusModel.setBoardId(boardId);
            boardStatusModel.setBoardName(boardName);
            boardStatusModel.setBoardType(boardType);

            BoardStatus boardStatus = boardStatusController.getRecordFromAOTableByBoardId(boardId);

            // Status means only that a stored record exists for this board id; the stored name and
            // type are not compared with the submitted ones.
            if (boardStatus == null) {
                boardStatusModel.setStatus(false);
            } else {
                boardStatusModel.setStatus(true);
            }
            boardStatusModelList.add(boardStatusModel);

        }
        context.put("boardList", boardStatusModelList);
        return context;
    }

    /**
     * Empties the store by fetching every entry and deleting each in turn; the save path calls it
     * before writing the new list and again after a failed create.
     */
    private void deleteAllRecord()
    {
        BoardStatus[] boardStatuses = boardStatusController.getAllEntriesFromAOTable();
        for (BoardStatus boardStatus : boardStatuses)
        {
            boardStatusController.deleteRecordFromAOTable(boardStatus);
        }
    }

    /**
     * Rebuilds the full request URL so that the login page can send the user back here after
     * sign-in.
     */
    private void redirectToLogin(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
        resp.sendRedirect(loginUriProvider.getLoginUri(URI.create(req.getRequestURL().toString())).toASCIIString());
    }
}
