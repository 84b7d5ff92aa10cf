package com.garvozo.ignition.client.gateway_interface;

import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gateway.GatewayConstants;
import com.garvozo.ignition.common.gateway.TypeMappings;
import com.garvozo.ignition.common.gateway.messages.PushNotification;
import com.garvozo.ignition.common.model.values.QualityCode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ResponseParser extends DefaultHandler implements GatewayConstants {
	static HashMap<Class, Class> primitiveConversion = new HashMap<Class, Class>();
	static {
		primitiveConversion.put(Short.class, short.class);
		primitiveConversion.put(Integer.class, int.class);
		primitiveConversion.put(Long.class, long.class);
		primitiveConversion.put(Double.class, double.class);
		primitiveConversion.put(Float.class, float.class);
		primitiveConversion.put(Byte.class, byte.class);
	}
	
	private GatewayResponse response;
	private int totalColumns;
	private int colCount;
	private int rowCount = 0;
	private StringBuilder data = new StringBuilder();
	private boolean wasDataNull = false;
	private Integer qualityCode = null;

	private String stDecl;
	private String stMeth;
	private String stFile;
	private int stLine;
	
	private List<StackTraceElement> st;
	
	PushNotification notification;
	
	ResponseParser(GatewayResponse response) {
		this.response = response;
	}

	private void startColList(Attributes attrs) {
		totalColumns = Integer.parseInt(attrs.getValue("length"));
		response.setColumnNames(new ArrayList<String>(totalColumns));
		response.setColumnTypes(new ArrayList<>(totalColumns));
	}

	private void addColumn(Attributes attrs) {
		response.getColumnNames().add(attrs.getValue("name"));
		response.getColumnTypes().add(toClass(attrs.getValue("type")));
	}

    private void startRows(Attributes attrs) {
        int numRows = Integer.parseInt(attrs.getValue("length"));
        response.setRowCount(numRows);

        if (response.isOptimizedFormat()) {
        	//First let's convert all the Short's, Integer's etc. to shorts, ints etc.
        	for (int c = 0 ; c < totalColumns ; c ++) {
        		Class origType = response.getColumnTypes().get(c);
        		if (primitiveConversion.containsKey(origType)) {
        			response.getColumnTypes().set(c, primitiveConversion.get(origType));
        		}
        	}

        	response.setData(new Object[1][totalColumns]);
			for (int c = 0; c < totalColumns; c++) {
				Class cls = response.getColumnTypes().get(c);
				
				if (!TypeUtilities.isPrimitive(cls) && cls != Date.class) {
					response.getData()[0][c] = new Object[numRows];
				} else if (cls == double.class) {
					response.getData()[0][c] = new double[numRows];
				} else if (cls == int.class) {
					response.getData()[0][c] = new int[numRows];
				} else if (cls == long.class || cls == Date.class) {
					response.getData()[0][c] = new long[numRows];
				} else if (cls == float.class) {
					response.getData()[0][c] = new float[numRows];
				} else if (cls == byte.class) {
					response.getData()[0][c] = new byte[numRows];
				} else if (cls == short.class) {
					response.getData()[0][c] = new short[numRows];
				} else if (cls == char.class) {
					response.getData()[0][c] = new char[numRows];
				} else if (cls == boolean.class) {
					response.getData()[0][c] = new boolean[numRows];
				}
			}
        } else {
        	response.setData(new Object[totalColumns][numRows]);
        }
        
        String gzip = attrs.getValue("gzip");
        if (gzip != null && gzip.equals("true")) {
        	response.setCompressed(true);
        	data.setLength(0);
        }
        
        String binary = attrs.getValue("binary");
        if (binary != null && binary.equals("true")) {
			response.setBinary(true);
			data.setLength(0);
        } 
    }

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		data.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (qName.equals("SerializedResponse")) {
			if (wasDataNull) {
				response.setResponseObject(null);
			} else {
				try {
					response.setResponseObject(Base64.decodeToObjectFragile(data
							.toString()));
				} catch (ClassNotFoundException e) {
					throw new SAXException(e);
				} catch (IOException e) {
					throw new SAXException(e);
				}
			}

		} else if (qName.equals("notification")) {
			if (notification != null) {
				String str = data.toString();
				try {
					notification.setMessage(str.trim().equals("") ? null : Base64.decodeToObjectFragile(str));
				} catch (ClassNotFoundException e) {
					throw new SAXException(e);
				} catch (IOException e) {
					throw new SAXException(e);
				}
				response.addNotification(notification);
				notification = null;
			}
		} else if (qName.equals("SetCookie")) {
			response.setCookie((data.toString()));

		} else if (qName.equals("Rows")) {
			//If it was zipped, call the method that handles that
			if (response.isCompressed()) {
				response.setCompressedRows(data.toString());
			}
		} else if (qName.equals("R")) {
			rowCount++;
		} else if (qName.equals("D")) {
			String colName = null;
			Class cls = null;
			try {
				colName = response.getColumnNames().get(colCount);
				cls = response.getColumnTypes().get(colCount);
				int len = data.length();
				
				if (response.isOptimizedFormat()) {
					if (!TypeUtilities.isPrimitive(cls) && cls != Date.class) {
						Object obj = null;
						if (!wasDataNull && (cls == String.class || cls == byte[].class || cls == Byte[].class || data.length() != 0)) {
							obj = TypeUtilities.coerceLocaleSafe(data.substring(0, data.length()), cls);
						}
						((Object[])response.getData()[0][colCount])[rowCount] = obj;
					} else if (cls == double.class) {
						if (len == 0) {
							((double[])response.getData()[0][colCount])[rowCount] = Double.NaN;
						} else {
							((double[])response.getData()[0][colCount])[rowCount] = Double.parseDouble(data.substring(0, len));
						}
					} else if (cls == int.class) {
						if (len == 0) {
							((int[])response.getData()[0][colCount])[rowCount] = Integer.MIN_VALUE;
						} else {
							((int[])response.getData()[0][colCount])[rowCount] = Integer.parseInt(data.substring(0, len));
						}
					} else if (cls == long.class || cls == Date.class) {
						if (len == 0) {
							((long[])response.getData()[0][colCount])[rowCount] = Long.MIN_VALUE;
						} else {
							((long[])response.getData()[0][colCount])[rowCount] = Long.parseLong(data.substring(0, len));
						}
					} else if (cls == float.class) {
						if (len == 0) {
							((float[])response.getData()[0][colCount])[rowCount] = Float.NaN;
						} else {
							((float[])response.getData()[0][colCount])[rowCount] = Float.parseFloat(data.substring(0, len));
						}
					} else  if (cls == byte.class) {
						if (len == 0) {
							((byte[])response.getData()[0][colCount])[rowCount] = Byte.MIN_VALUE;
						} else {
							((byte[])response.getData()[0][colCount])[rowCount] = Byte.parseByte(data.substring(0, len));
						}
					} else if (cls == short.class) {
						if (len == 0) {
							((short[])response.getData()[0][colCount])[rowCount] = Short.MIN_VALUE;
						} else {
							((short[])response.getData()[0][colCount])[rowCount] = Short.parseShort(data.substring(0, len));
						}
					} else if (cls == char.class) {
						if (len == 0) {
							((char[])response.getData()[0][colCount])[rowCount] = '\u0000';
						} else {
							((char[])response.getData()[0][colCount])[rowCount] = data.substring(0, 1).charAt(0);
						}
					} else if (cls == boolean.class) {
						if (len == 0) {
							((boolean[])response.getData()[0][colCount])[rowCount] = false;
						} else {
							((boolean[])response.getData()[0][colCount])[rowCount] = Boolean.valueOf(data.substring(0, len));
						}
					}
				} else {
					Object obj = null;
					if (!wasDataNull && (cls == String.class || cls == byte[].class || cls == Byte[].class || data.length() != 0)) {
						obj = TypeUtilities.coerceLocaleSafe(data.substring(0, data.length()), cls);
					}
					response.getData()[colCount][rowCount] = obj;
				}
				
				//Add the quality to the response.
				if (qualityCode != null) {
					if (response.getQuality() == null) {
						response.setQuality(new QualityCode[response.getColumnNames().size()][response.getRowCount()]);
					}
					
					response.getQuality()[colCount][rowCount] = QualityCode
							.getQualityFor(qualityCode);
				}
			} catch (Exception e) {
				if (colName != null && cls != null) {
					throw new SAXException("Error reading data element [row=" + rowCount + ", column=\"" + colName + "\", type=" + cls.getSimpleName() + "]", e) {
						@Override
						public Throwable getCause() {
							return getException();
						}
					};
				} else {
					throw new SAXException(e);
				}
			}
			colCount++;
		} else if (qName.equals("errorNo")) {
			response.setErrorCode(Integer.parseInt(data.substring(0, data
					.length())));
		} else if (qName.equals("errorMsg")) {
			response.setErrorMessage(data.substring(0, data.length()));
		} else if (qName.equals("ExceptionString")) {
			response.getThrowable().setExceptionString(
					data.substring(0, data.length()));
		} else if (qName.equals("ExceptionMsg")) {
			response.getThrowable().setMessage(
					data.substring(0, data.length()));
		} else if (qName.equals("ExceptionCls")) {
			response.getThrowable().setOriginalClassname(
					data.substring(0, data.length()));
		} else if (qName.equals("ExceptionOTS")) {
			response.getThrowable().setOriginalTypeOverridesToString(Boolean.valueOf(
					data.substring(0, data.length())));
		} else if (qName.equals("StackTraceElem")) {
			st.add(new StackTraceElement(stDecl, stMeth, stFile, stLine));
		} else if (qName.equals("StackTrace") && st != null) {
			response.getThrowable().setStackTrace(st.toArray(new StackTraceElement[st.size()]));
			st = null;
		} else if (qName.equals("decl")) {
			stDecl = data.substring(0, data.length());
		} else if (qName.equals("meth")) {
			stMeth = data.substring(0, data.length());
		} else if (qName.equals("file")) {
			stFile = data.substring(0, data.length());
		} else if (qName.equals("line")) {
			stLine = Integer.parseInt(data.substring(0, data.length()));
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if (qName.equals("ColList")) {
			startColList(attributes);
		} else if (qName.equals("column")) {
			addColumn(attributes);
		} else if (qName.equals("Rows")) {
			startRows(attributes);
			rowCount = 0;
		} else if (qName.equals("CRows")) {
			rowCount = 0;
		} else if (qName.equals("R")) {
			colCount = 0;
		} else if (qName.equals("D") || qName.equals("SerializedResponse")) {
			String isNull = attributes.getValue("isNull");
			wasDataNull = "true".equals(isNull);
			qualityCode = null;

			String qStr = attributes.getValue("q");
			if (qStr != null) {
				qualityCode = Integer.parseInt(qStr);
			}
		} else if (qName.equals("StackTrace")) {
			response.setThrowable(new GatewayResponse.GatewayThrowable());
		} else if (qName.equals("StackTraceElem")) {
			if (st == null) st = new ArrayList<StackTraceElement>();
		} else if (qName.equals("notification")) {
			String mId = attributes.getValue("moduleid"); 
			String mType = attributes.getValue("msgtype");
			notification = new PushNotification(mId, mType);
		}
		data.setLength(0);
	}
	
    public Class toClass(String className) {
    	Class c = null;
    	c = (Class) TypeMappings.STRING_TO_CLASS.get(className);
    	if (c == null)
    		throw new RuntimeException("Gateway Error: Type '" + className +"' not defined.");
    	return c;
    }

}
