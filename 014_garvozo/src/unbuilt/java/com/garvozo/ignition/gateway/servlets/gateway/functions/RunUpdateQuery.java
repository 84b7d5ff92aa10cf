/*
 * Runs a single SQL update from a client message and writes its outcome as XML rows. When the
 * returnId argument is exactly "true" the rows hold the generated keys; otherwise they hold the
 * affected row count. The count from executeUpdate is returned in both cases.
 */
package com.garvozo.ignition.gateway.servlets.gateway.functions;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.gateway.clientcomm.Message;
import com.garvozo.ignition.gateway.servlets.gateway.GatewayPrintWriter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class RunUpdateQuery extends AbstractUpdateQuery {
    @Override
    protected int runUpdateQuery(GatewayPrintWriter out, Message msg, Statement stmt) throws Exception {

        String query = msg.getArg("query");
        // Only the exact lowercase string "true" enables key return; null, "TRUE" or any other
        // value selects the row-count reply.
        boolean getIds = "true".equals(msg.getArg("returnId"));

        if (TypeUtilities.isNullOrEmpty(query)) {
            throw new SQLException("Query missing.");
        }

        int result;

        if (getIds) {
            result = stmt.executeUpdate(query, Statement.RETURN_GENERATED_KEYS);
        } else result = stmt.executeUpdate(query);

        if (getIds) {
            List<Integer> keysList = new ArrayList<Integer>(1);
            // Keys are collected into a list first so the Rows length attribute can be written
            // before any row; for example, keys 7 and 8 give length="2" followed by two R
            // elements.
            try (ResultSet keys = stmt.getGeneratedKeys()) {
                while (keys.next()) {
                    keysList.add(keys.getInt(1));
                }
            }
            out.println("<ColList length=\"1\"><column name=\"key\" type=\"Int32\" /></ColList>");
            out.println("<Rows length=\"" + keysList.size() + "\">");
            for (int key : keysList)
                out.println("<R><D>" + key + "</D></R>");
            out.println("</Rows>");
            out.println("<errorNo>0</errorNo></Response>");
        } else {
            out.println("<ColList length=\"1\"><column name=\"rowsAffected\" type=\"Int32\" /></ColList>");
            out.println("<Rows length=\"1\"><R><D>" + result + "</D></R></Rows>");
            out.println("<errorNo>0</errorNo></Response>");
        }

        return result;
    }
}
