/*
 * Exposes the gateway's internal database through three JSON routes: a table list, the columns of
 * one table, and a POST endpoint that runs a query string sent in the request body. Each handler
 * opens its own persistence session and closes it in a finally block, so no session is held
 * between requests. Query results are flattened into a headers array and a rows array of strings
 * through toStr. insertInfo reports messages and errors as a one-column "Info" result in the same
 * shape.
 */
package com.garvozo.ignition.gateway.web.pages.status.routes;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteAccessControl;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.WicketAccessControl;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.util.DBUtilities;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.hsqldb.types.BlobDataID;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fenmevik.utils.SException;

public class InternalDbRoutes {

    /**
     * requireAll means every route needs both the status and the config section; only the query
     * route is bound to POST.
     */
    public void mount(RouteGroup routes) {
        routes.newRoute("/internal-db")
                .method(HttpMethod.POST)
                .handler(this::getData)
                .type("application/json")
                .restrict(RouteAccessControl.requireAll(WicketAccessControl.STATUS_SECTION,
                        WicketAccessControl.CONFIG_SECTION))
                .mount();

        routes.newRoute("/internal-db/tables")
                .handler(this::getTables)
                .type("application/json")
                .restrict(RouteAccessControl.requireAll(WicketAccessControl.STATUS_SECTION,
                        WicketAccessControl.CONFIG_SECTION))
                .mount();

        routes.newRoute("/internal-db/table/:tablename")
                .handler(this::getTableDetails)
                .type("application/json")
                .restrict(RouteAccessControl.requireAll(WicketAccessControl.STATUS_SECTION,
                        WicketAccessControl.CONFIG_SECTION))
                .mount();
    }

    private JSONObject getTables(RequestContext context, HttpServletResponse response) throws SQLException, JSONException {
        PersistenceSession session = IgnitionGateway.get().getPersistenceInterface().getSession();
        ResultSet rs = null;
        JSONArray tables = new JSONArray();
        try {
            // The schema is fixed to "PUBLIC". Under JDBC getTables, result column 3 is
            // TABLE_NAME.
            rs = session.getJdbcConnection().getMetaData().getTables(null, "PUBLIC", null, null);
            while (rs.next())
                tables.put(rs.getString(3));
        } finally {
            DBUtilities.close(rs);
            session.close();
        }
        return new JSONObject().put("tables", tables);
    }

    private JSONObject getTableDetails(RequestContext context, HttpServletResponse response) throws SQLException, JSONException {
        PersistenceSession session = IgnitionGateway.get().getPersistenceInterface().getSession();

        // The ":tablename" path segment is used as the table pattern for getColumns; an unknown
        // name gives an empty columns array rather than an error.
        String tableName = context.getParameter("tablename");
        ResultSet cols = null;
        JSONObject details = new JSONObject();
        details.put("tableName", tableName);
        JSONArray columns = new JSONArray();
        details.put("columns", columns);
        try {
            cols = session.getJdbcConnection().getMetaData().getColumns(null, "PUBLIC", tableName, null);
            // Under JDBC getColumns, column 4 is COLUMN_NAME and column 6 is TYPE_NAME.
            while (cols.next())
                columns.put(new JSONObject().put("name", cols.getString(4)).put("datatype", cols.getString(6)));
        } finally {
            DBUtilities.close(cols);
            session.close();
        }
        return new JSONObject().put("tableDetails", details);
    }

    private JSONObject getData(RequestContext request, HttpServletResponse response)
        throws SQLException, SException, IOException, JSONException {
        JSONObject data = new JSONObject();
        JSONArray headers = new JSONArray();
        JSONArray rows = new JSONArray();
        // headers and rows are linked into data up front and only appended to below, so a blank
        // query returns both empty.
        data.put("headers", headers).put("rows", rows);
        // The body must be a JSON object with a "query" string; a missing key makes getString
        // throw JSONException, which this method does not catch.
        JSONObject arg = new JSONObject(request.readBody());
        String query = arg.getString("query");

        if (StringUtils.isNotBlank(query)) {
            PersistenceSession session = IgnitionGateway.get().getPersistenceInterface().getSession();

            try {
                if (query.trim().toLowerCase().startsWith("select")) {
                    List<Map> rowMap = session.rawQueryMaps(query, false);
                    if (rowMap.size() > 0) {
                        Map firstRow = rowMap.get(0);

                        // Headers come only from the first row's keys; each row's values are
                        // written in that row map's iteration order.
                        for (Object o : firstRow.keySet()) {
                            headers.put(o.toString());
                        }
                        for (Map row : rowMap) {
                            List<String> rowList = new ArrayList<>(row.size());
                            for (Object o : row.values()) {
                                rowList.add(toStr(o));
                            }
                            rows.put(rowList);
                        }
                    } else {
                        insertInfo(headers, rows, "No rows returned");
                    }
                } else if (query.trim().toLowerCase().startsWith("pragma")) {
                    ResultSet rs = null;
                    try {
                        rs = session.getJdbcConnection().createStatement().executeQuery(query);
                    }
                    catch (SQLException ignored) {
                        // Statements without a result set are run with execute instead
                        session.getJdbcConnection().createStatement().execute(query);
                    }
                    // rs stays null when executeQuery failed and execute succeeded, which selects
                    // the "completed without result" message; if execute also throws, the
                    // SQLException reaches the outer catch.
                    if (rs != null) {
                        ResultSetMetaData metaData = rs.getMetaData();
                        int columns = metaData.getColumnCount();

                        for (int c = 1; c <= columns; c++)
                            headers.put(metaData.getColumnName(c));

                        List<String> row = new ArrayList<>(1);
                        while (rs.next()) {
                            row.clear();
                            for (int i = 1; i <= columns; i++) {
                                row.add(toStr(rs.getObject(i)));
                            }
                            rows.put(row);
                        }
                        // The Info message is added only when there are neither rows nor headers,
                        // so a result with columns but no rows returns just the headers.
                        if (rows.length() == 0 && headers.length() == 0) {
                            insertInfo(headers, rows, "No rows returned.");
                        }
                    } else {
                        insertInfo(headers, rows, "PRAGMA query completed without result.");
                    }
                } else {
                    int ret = session.rawUpdateDBNoFlush(query);
                    insertInfo(headers, rows, ret + " rows affected.");
                }
            } catch (SException | SQLException e) {
                insertInfo(headers, rows, e.toString());
            } finally {
                session.close();
            }
        }
        return new JSONObject().put("data", data);
    }

    private void insertInfo(JSONArray headers, JSONArray rows, String message) {
        headers.put("Info");
        rows.put(Collections.singletonList(message));
    }

    /**
     * Renders one cell as text: null becomes "null", a BlobDataID shows its ID and formatted size,
     * a byte array shows only its size, and anything else goes through TypeUtilities.toString.
     */
    private String toStr(Object o) {
        String str;
        if (o == null) {
            str = "null";
        } else if (o instanceof BlobDataID) {
            BlobDataID b = (BlobDataID) o;
            byte[] bytes = b.getBytes();
            // "n" replaces the size when the blob's bytes are null.
            str = "Blob #" + b.getId() + "[" + (bytes == null ? "n" : FormatUtil.formatByteSize(bytes.length)) + "]";
        } else if (o instanceof byte[]) {
            byte[] bytes = (byte[])o;
            // Integer division picks the unit: 3000 bytes gives kb = 2 and "[binary data 2kb]",
            // while 500 bytes gives kb = 0 and "[binary data 500b]".
            int kb = bytes.length / 1024;
            str = "[binary data " + (kb > 0 ? String.format("%dkb]", kb) :
                    String.format("%db]", bytes.length));
        } else {
            str = TypeUtilities.toString(o);
        }
        return str;
    }

}
