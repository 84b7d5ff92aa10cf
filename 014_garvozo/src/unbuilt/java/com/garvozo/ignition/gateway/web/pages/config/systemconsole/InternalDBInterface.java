package com.garvozo.ignition.gateway.web.pages.config.systemconsole;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.util.DBUtilities;
import com.garvozo.ignition.gateway.web.IgnitionSession;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.CsrfPreventingForm;
import com.garvozo.ignition.gateway.web.util.CSSAttributeAppender;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextArea;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;
import org.hsqldb.types.BlobDataID;

import fenmevik.utils.SException;

public class InternalDBInterface extends ConfigPanel {

	/**
	 * Bound to the "query" text area through the form's CompoundPropertyModel on this panel.
	 */
	String query = "";
	/**
	 * Refilled by each submit and read by the header and row list views through property models.
	 */
	List<String> headers = new ArrayList<String>();
	List<List<String>> rows = new ArrayList<List<String>>();

	public InternalDBInterface() {
		super("Config.System.Console.DBViewerTitle");

		Form queryForm = new CsrfPreventingForm<InternalDBInterface>("form", new CompoundPropertyModel<InternalDBInterface>(this)) {
			protected void onSubmitInternal() {
				// Cleared first so a blank or failing query shows an empty table instead of the
				// previous result.
				headers.clear();
				rows.clear();

				if (StringUtils.isBlank(query)) return;

				PersistenceSession session = IgnitionGateway.get().getPersistenceInterface().getSession();

				try {
					// Case-insensitive prefix test after trimming, so "  Select 1" takes this
					// branch.
					if( query.trim().toLowerCase().startsWith("select") ) {
						// This local list shadows the rows field, which is why results are added
						// through getRows() below.
						List<Map> rows = session.rawQueryMaps(query, false);

						if( rows.size() > 0 ) {

							Map firstRow = rows.get(0);

							// Headers come from the first row's keys, while each row lists its own
							// values in iteration order, so columns line up only while every row
							// map iterates in the same order.
							for( Object o : firstRow.keySet() ) {
								headers.add(o.toString());
							}

							for( Map row : rows ) {

								List<String> rowList = new ArrayList<String>(row.size());
								for( Object o : row.values() ) {
									rowList.add(toStr(o));
								}

								getRows().add(rowList);
							}

						} else {
							// An empty result shows as a single Info column holding a message.
							getRows().add(Arrays.asList("No rows returned"));
							headers.add("Info");
						}

					} else if(query.trim().toLowerCase().startsWith("pragma")){
						ResultSet rs = null;
						// executeQuery is tried first; if it throws SQLException, the catch runs
						// execute instead and rs stays null, which selects the Info branch below.
						try {
							rs = session.getJdbcConnection().createStatement().executeQuery(query);
						} catch(SQLException e) {
							// We tried to use a PRAGMA command as if it were a SELECT.
							log().debug("PRAGMA call issued in Raw Settings Viewer console " +
									"does not return ResultSet. Attempting execute().", e);
							// If execution gets here, someone's issued a PRAGMA that doesn't return a ResultSet.
							// They still want to execute it, so we will.
							session.getJdbcConnection().createStatement().execute(query);
						}

						if(rs != null){
							ResultSetMetaData metaData = rs.getMetaData();
							int columns = metaData.getColumnCount();
							// JDBC column indexes start at 1.
							for(int c=1; c<=columns; c++){
								headers.add(metaData.getColumnName(c));
							}

							while( rs.next() ) {
								List<String> row = new ArrayList<String>(columns);
								for( int i = 1; i <= columns; i++ ) {
									row.add(toStr(rs.getObject(i)));
								}
								getRows().add(row);
							}

							// Reached only when the result set has neither columns nor rows.
							if(rows.size() == 0 && headers.size() == 0){
								getRows().add(Arrays.asList("No rows returned."));
							}
						} else {
							headers.add("Info");
							getRows().add(Arrays.asList("PRAGMA query completed without result."));
						}
					} else {
						// The update runs without a flush, and its count appears in an Info
						// column, for example "3 rows affected."
						int ret = session.rawUpdateDBNoFlush(query);

						getRows().add(Arrays.asList(ret + " rows affected."));
						headers.add("Info");
					}
				} catch( SException e ) {
					log().error("Error executing query from raw settings console.", e);
					IgnitionSession.get().error(e);
				} catch(SQLException e){
					log().error("Error executing 'PRAGMA' call from raw settings console.", e);
					IgnitionSession.get().error(e);
				}finally {
					// The session is closed on every path, including the error paths.
					session.close();
				}


			}
		};

		final TextArea area = new TextArea("query");
		area.setOutputMarkupId(true);
		queryForm.add(area);
		add(queryForm);

		ListView<String> headerList = new ListView<String>("headers", new PropertyModel(this, "headers")) {

			protected void populateItem(ListItem<String> item) {
				// Adds the "last" CSS class to the final header cell.
				if( item.getIndex() == headers.size()-1 ) {
					item.add(new CSSAttributeAppender("last"));
				}
				item.add(new Label("text", item.getModelObject()));
			}
		};
		add(headerList);

		ListView<List<String>> rowList = new ListView<List<String>>("rows", new PropertyModel(this, "rows")) {

			protected void populateItem(ListItem<List<String>> item) {
				ListView<String> colList = new ListView<String>("row", Model.ofList(item.getModelObject())) {

					protected void populateItem(ListItem<String> item) {
						// The index is compared with the header count, so the marker lands on a
						// row's last cell only when the row is as wide as the headers.
						if( item.getIndex() == headers.size()-1 ) {
							item.add(new CSSAttributeAppender("last"));
						}

						item.add(new Label("val", Model.of(item.getModelObject())));
					}
				};
				item.add(colList);
			}
		};
		add(rowList);


		// Table names are reloaded per request from JDBC metadata for schema "PUBLIC"; column 3 of
		// getTables is TABLE_NAME. On SQLException the list is returned empty or partly filled.
		IModel<List<String>> tableModel = new LoadableDetachableModel<List<String>>() {

			@Override
			protected List<String> load() {
				PersistenceSession session = IgnitionGateway.get().getPersistenceInterface().getSession();
				ResultSet rs = null;
				List<String> tableNames = new ArrayList<String>();
				try {
					rs = session.getJdbcConnection().getMetaData().getTables(null, "PUBLIC", null, null);
					while( rs.next() ) {
						tableNames.add(rs.getString(3));
					}
				} catch( SQLException e ) {
					log().error("Error retrieving internal database tables.", e);
				} finally {
					DBUtilities.close(rs);
					session.close();
				}
				return tableNames;
			}
		};
		ListView<String> tableList = new ListView<String>("tables", tableModel) {

			protected void populateItem(ListItem<String> item) {

				AjaxLink<String> link = new AjaxLink<String>("link", item.getModel()) {

					public void onClick(AjaxRequestTarget target) {
						// Sets the query and repaints only the text area over Ajax; nothing runs
						// until the form is submitted.
						query = "SELECT * FROM " + getModelObject();
						target.add(area);
					}
				};
				link.add(new Label("text", abbrev(item.getModelObject())));
				item.add(link);
			}
		};
		add(tableList);
	}

	/**
	 * Names longer than 18 characters become the first 8 characters, "...", and the last 8, so a
	 * 20-character name displays as 19 characters.
	 */
	private String abbrev(String s) {
		if( s.length() > 18 ) {
			return s.substring(0, 8) + "..." + s.substring(s.length()-8, s.length());
		} else {
			return s;
		}
	}
	
	private String toStr(Object o) {
		String str;
		// Null prints as "null". HSQLDB blobs print their id and byte size, or "n" when their
		// bytes are null. Everything else goes through TypeUtilities.toString.
		if( o == null ) {
			str = "null";
		}
		else if( o instanceof BlobDataID ) {
			BlobDataID b = (BlobDataID)o;
			byte[] bytes = b.getBytes();
			
    		str = "Blob #" + b.getId() 
    				+ "[" + (bytes == null? "n" : FormatUtil.formatByteSize(bytes.length)) + "]";
    	} 
		else {
    		str = TypeUtilities.toString(o);
    	}
		
		return str;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public List<String> getHeaders() {
		return headers;
	}

	public List<List<String>> getRows() {
		return rows;
	}
	
	@Override
	public Pair<String, String> getMenuLocation() {
		// Reuses the console's menu location, so this viewer sits under the System Console entry.
		return Console.MENU_ENTRY.getMenuLocation();
	}
}
