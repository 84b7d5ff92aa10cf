package com.garvozo.ignition.gateway.servlets;

import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.XMLUtil;
import com.garvozo.ignition.common.gateway.TypeMappings;
import com.garvozo.ignition.gateway.clientcomm.Message;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Date;

import org.apache.log4j.LogManager;

/**
 * Every POST receives a fixed XML error, code 309 "Version mismatch", and every GET is redirected.
 */
@Deprecated(since = "8.3.0", forRemoval = true)
public final class Gateway extends HttpServlet {

    /**
     * The request being answered on this thread, for the gateway functions of the older protocol.
     */
    public final static ThreadLocal<RequestContext> REQUEST_THREAD_LOCAL = new ThreadLocal<>();

    public static boolean isSessionRuntime(javax.servlet.http.HttpSession session) {
        return session != null && !isSessionDesigner(session);
    }

    public static boolean isSessionDesigner(javax.servlet.http.HttpSession session) {
        return session != null && "true".equals(session.getAttribute("isDesigner"));
    }

    public static int getSessionScope(javax.servlet.http.HttpSession session) {
        return "true".equals(session.getAttribute("isDesigner")) ? 2 : 4;
    }

    public static String getTypeName(int type) throws SQLException {
        String typeName = TypeMappings.SQLTYPE_TO_STRING.get(type);
        if (typeName == null) {
            throw new SQLException("SQL type code '" + type + "' not defined.");
        }
        return typeName;
    }

    public static String getTypeName(Class<?> type) {
        String typeName = TypeMappings.CLASS_TO_STRING.get(type);
        if (typeName == null) {
            throw new IllegalArgumentException("Unknown type: " + type);
        }
        return typeName;
    }

    public static void datasetToXML(PrintWriter out, Dataset dataset) {
        if (out == null || dataset == null) {
            return;
        }

        // Write out the info about the dataset
        out.printf("<ColList length=\"%d\">\n", dataset.getColumnCount());
        for (int i = 0; i < dataset.getColumnCount(); i++) {
            out.printf("<column name=\"%s\" type=\"%s\" />\n",
                dataset.getColumnName(i), getTypeName(dataset.getColumnType(i)));
        }
        out.println("</ColList>");

        // Write out the rows of the dataset
        out.printf("<Rows length=\"%d\">\n", dataset.getRowCount());
        for (int r = 0; r < dataset.getRowCount(); r++) {
            out.println("<R>");

            for (int c = 0; c < dataset.getColumnCount(); c++) {
                final Object obj = dataset.getValueAt(r, c);
                if (obj == null) {
                    out.print("<D isNull=\"true\"/>");
                } else {
                    out.print("<D>");
                    // Dates won't write properly if they get converted to xml out in a string
                    //  format, so let's write it out as a long; the client will change it back to a Date.
                    String toStr;
                    if (obj instanceof Date) {
                        final Date date = (Date) obj;
                        toStr = Long.toString(date.getTime());
                    } else {
                        // We're not completely sure that the object is a String, even though
                        //  the toString() may work on it. We need to call the XMLUtil function so it
                        //  will convert control characters and others into a cdata block
                        toStr = TypeUtilities.toString(obj);
                    }

                    out.print(XMLUtil.quoteCharacters(toStr));
                    out.print("</D>");
                }
            }
            out.println("</R>");
        }
        out.println("</Rows>");

    }

    /**
     * Print out a response indicating that the function invocation will happen asynchronously.
     * @param asyncUid an identifier provided by Ignition which can be consumed by other API calls
     */
    public static void printAsyncCallResponse(PrintWriter out, String asyncUid) {
        printSerializedResponse(out, asyncUid, 60000);
    }

    /**
     * Print out a response to the client requesting a function invocation. The object is serialized to Base64
     * encoded String and returned as the response. If the object can not be serialized, the error is logged.
     */
    public static void printSerializedResponse(PrintWriter out, Serializable response) {
        printSerializedResponse(out, response, 0);
    }

    private static void printSerializedResponse(PrintWriter out, Serializable response, int errNo) {
        out.print("<SerializedResponse");
        if (response == null) {
            out.print(" isNull=\"true\"/>");
        } else {
            out.print(">");
            try {
                out.print(Base64.encodeObject(response, 2));
            } catch (IllegalArgumentException e) {
                LogManager.getLogger(Gateway.class).error("Error serializing response.", e);
            }
            out.print("</SerializedResponse>");
        }
        out.print("<errorNo>");
        out.print(Integer.toString(errNo));
        out.println("</errorNo></Response>");
    }

    public static void printError(PrintWriter out, int errNo, String msg, Throwable e) {
        out.print("<errorNo>");
        out.print(errNo);
        out.print("</errorNo><errorMsg>");
        out.print(XMLUtil.quoteCharacters(msg));
        out.println("</errorMsg>");
        if (e != null) {
            printElementOpen(out, "StackTrace");
            printElement(out, "ExceptionMsg", e.getMessage() == null ? "" : e.getMessage());
            printElement(out, "ExceptionString", e.toString());
            printElement(out, "ExceptionCls", e.getClass().getName());
            printElement(out, "ExceptionOTS", Boolean.toString(FormatUtil.customToString(e)));

            StackTraceElement[] stackTraces = e.getStackTrace();
            for (StackTraceElement elm : stackTraces) {
                printElementOpen(out, "StackTraceElem");
                printElement(out, "decl", elm.getClassName());
                printElement(out, "meth", elm.getMethodName());
                printElement(out, "file", elm.getFileName());
                printElement(out, "line", Integer.toString(elm.getLineNumber()));
                printElementClose(out, "StackTraceElem");
                out.println();
            }

            printElementClose(out, "StackTrace");
        }

        out.println("</Response>");
    }

    private static void printElementOpen(PrintWriter out, String elmName) {
        out.print("<");
        out.print(elmName);
        out.print(">");
    }

    private static void printElementClose(PrintWriter out, String elmName) {
        out.print("</");
        out.print(elmName);
        out.print(">");
    }

    private static void printElement(PrintWriter out, String elmName, String elmData) {
        printElementOpen(out, elmName);
        out.print(XMLUtil.quoteCharacters(elmData));
        printElementClose(out, elmName);
    }

    /**
     * A class to encapsulate the various APIs around the request/response. Useful in that client code doesn't
     * need to interact directly with the servlet.
     */
    public static class RequestContext {
        private final javax.servlet.http.HttpServletRequest servletRequest;
        private final Message msg;

        RequestContext(javax.servlet.http.HttpServletRequest servletRequest, Message msg) {
            this.servletRequest = servletRequest;
            this.msg = msg;
        }

        public javax.servlet.http.HttpServletRequest getServletRequest() {
            return servletRequest;
        }

        public Message getMessage() {
            return msg;
        }
    }

	/**
	 * Answers every POST with a version mismatch error response.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {

		response.setContentType("text/xml");

		// Output is UTF-8 and buffered. The PrintWriter is created without auto-flush, so nothing
		// reaches the response until the flush below.
		try (ServletOutputStream outputStream = response.getOutputStream(); 
				OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
				BufferedWriter bufferedWriter = new BufferedWriter(outputStreamWriter);
				PrintWriter out = new PrintWriter(bufferedWriter, false)) {

			XMLUtil.printXMLHead(out);
			XMLUtil.openElement(out, "ResponseWrapper");

			XMLUtil.openElement(out, "Response");
			XMLUtil.writeElement(out, "errorNo", String.valueOf(309));
			XMLUtil.writeElement(out, "errorMsg", "Version mismatch");
			XMLUtil.closeElement(out, "Response");

			XMLUtil.closeElement(out, "ResponseWrapper");

			out.flush();
		}
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {

		// An empty location is resolved by the container relative to the request URI.
		response.sendRedirect("");
	}
}
