/*
 * Exposes a file held as Base64 text as a read-only data source, decoding the text afresh on each
 * getInputStream call and asking the servlet context for the MIME type by file name.
 */
package com.garvozo.ignition.gateway.servlets.gateway;

import com.garvozo.ignition.common.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;
import javax.servlet.ServletContext;

public class B64FileDataHandler implements DataSource {
	ServletContext context;
	String b64Data;
	String fileName;


	public B64FileDataHandler(ServletContext servletContext, String name, String data) {
		super();
		fileName = name;
		b64Data = data;
		context = servletContext;
	}


	@Override
	public InputStream getInputStream() throws IOException {
		return new ByteArrayInputStream(Base64.decode(b64Data));
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		throw new IOException("Output stream not supported.");
	}

	@Override
	public String getContentType() {
		// The name is lowercased before lookup; a null name is passed through as null.
		return context.getMimeType(fileName == null ? null : fileName.toLowerCase());
	}


	@Override
	public String getName() {
		return fileName;
	}

}
