/*
 * Serves a JavaScript resource from a file in a local source tree when the system property
 * ignition.devjsloadpath is set and that file exists, and otherwise from the packaged classpath
 * resource. Each constructor builds a delegate JavaScriptResourceReference first, then resolves
 * the source-tree file once, and getResource picks between the two on every call.
 */
package com.garvozo.ignition.gateway.web.util;

import java.io.File;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;
import org.apache.wicket.request.resource.IResource;
import org.apache.wicket.request.resource.JavaScriptResourceReference;
import org.apache.wicket.request.resource.ResourceReference;
import org.apache.wicket.request.resource.ResourceStreamResource;
import org.apache.wicket.util.resource.FileResourceStream;

/**
 * A resource reference for JavaScript that will attempt to load from the local source tree if ignition.devjsloadpath is defined.
 * Matches paths like {devjsloadpath}/{modulePath}/src/resources/{packagePath}/{name}
 */
public class DevJavaScriptResourceReference extends ResourceReference
{
	private final JavaScriptResourceReference delegate;
	/**
	 * Stays null unless the property was set and the file existed when the reference was
	 * constructed; it is not checked again later.
	 */
	private File devFile;

	public DevJavaScriptResourceReference(Class<?> scope, String modulePath, String name, Locale locale, String style, String variation)
	{
		super(scope, name, locale, style, variation);
		delegate = new JavaScriptResourceReference(scope, name, locale, style, variation);
		
		initDevPath(scope, modulePath, name);
	}

	public DevJavaScriptResourceReference(Class<?> scope, String modulePath, String name)
	{
		super(scope, name);
		delegate = new JavaScriptResourceReference(scope, name);
		initDevPath(scope, modulePath, name);
	}

	private void initDevPath(Class<?> scope, String modulePath, String name)
	{
		String repo = System.getProperty("ignition.devjsloadpath");

		if (repo != null)
		{
			String path = FilenameUtils.concat(repo, modulePath);
			path = FilenameUtils.concat(path, "src/resources");
			
			// For example, repo /r, module m, scope in package a.b and name x.js give
			// /r/m/src/resources/a/b/x.js.
			String packagePath = scope.getPackage().getName().replace('.', '/');
			path = FilenameUtils.concat(path, packagePath);
			path = FilenameUtils.concat(path, name);
			
			File file = new File(path);
			if (file.exists())
			{
				devFile = file;
			}
		}
	}

	public IResource getResource()
	{
		if (devFile != null)
		{
			// A new resource over the file is built on each call, so the file is read as it is on
			// disk at request time.
			return new ResourceStreamResource(new FileResourceStream(devFile));
		}

		return delegate.getResource();
	}
}
