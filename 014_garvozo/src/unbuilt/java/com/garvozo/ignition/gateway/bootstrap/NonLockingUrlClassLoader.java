/*
 * Class loader that never adds a jar from its original location. Each jar is copied into jarDir,
 * and only the copy goes on the URL class path. With cacheJars set, a copy keeps the jar's own
 * name. Otherwise each copy is a uniquely named temp file marked for deletion when the JVM exits.
 * The inherited addURL is blocked, so URLs enter only through the add methods, which call
 * super.addURL directly.
 */
package com.garvozo.ignition.gateway.bootstrap;

import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

public class NonLockingUrlClassLoader extends URLClassLoader {
	protected LoggerEx log = LogUtil.getSystemLogger("NonLockingUrlClassLoader");
	
	protected File jarDir;
	protected String name;
	protected boolean cacheJars = false;

	public NonLockingUrlClassLoader(ClassLoader parent, File jarDir, String name) {
		// Starts with no URLs; classes are found only through the parent until jars are added.
		super(new URL[0], parent);

		this.jarDir = jarDir;
		if (!jarDir.exists())
			jarDir.mkdirs();

		this.name = name;
	}

	public NonLockingUrlClassLoader(ClassLoader parent, File jarDir, String name, boolean cacheJars) {
		this(parent, jarDir, name);
		this.cacheJars = cacheJars;
	}
	
	
	public File getJarDir() {
		return jarDir;
	}

	public void addSourceDirectory(File dir) throws IOException {
		addSourceDirectory(dir, null);
	}
	
	/**
	 * Search a directory for jar files and copy the jars into the jar directory,
	 * adding those copies to the classpath. If filter not null, it will be queried
	 * before each jar is added to determine whether the jar should be added.
	 */
	public void addSourceDirectory(File dir, FileFilter filter) throws IOException {
		// Matching is on the name ending in ".jar" in any case. listFiles gives null when dir is
		// not a readable directory, which the check below turns into "add nothing".
		File[] jarFiles = dir.listFiles(
				(file, filename) -> filename.toLowerCase().endsWith(".jar")) ;

		if (jarFiles != null) {
			for (File f : jarFiles) {
				if (filter == null || filter.accept(f))
					addJarFile(f);
			}
		}
	}

	public void addJarFile(File f) throws IOException {
		// The stream opened here is closed by the overload it is passed to.
		addJarFile(f.getName(), new FileInputStream(f));
	}

	/**
	 * Adds an existing file as it is, with no copy.
	 */
	public void addCachedJarFile(File cachedJar) throws MalformedURLException
	{
		super.addURL(cachedJar.toURI().toURL());
	}

	public File addJarFile(String filename, InputStream is) throws IOException {

		try {
			if (cacheJars) {
				
				// Uses the original name, so two jars with the same name map to the same path in
				// jarDir.
				File cachedJar = new File(jarDir + File.separator + filename);
				
				BootstrapFileUtils.copyFile(is, cachedJar);
				
				log.debug(String.format("Adding jar file \"%s\" to classloader, jar will be cached", cachedJar.getName()));
				
				super.addURL(cachedJar.toURI().toURL());
				
				return cachedJar;
				
			} else
			{
				
				// The last four characters (".jar") are dropped to form the prefix, for example
				// "foo.jar" gives prefix "foo". createTempFile rejects prefixes shorter than three
				// characters, so "ab.jar" throws IllegalArgumentException.
				File temp = File.createTempFile(filename.substring(0, filename.length()-4), ".jar", jarDir);
				BootstrapFileUtils.copyFile(is, temp);
				temp.deleteOnExit();
				
				log.debug(String.format("Adding jar file \"%s\" to classloader, jar will be deleted on exit", temp.getName()));
	
				super.addURL(temp.toURI().toURL());
				
				return temp;
			}
		} finally {
			// The input is closed on both branches, even when the copy fails; an error on close is
			// ignored.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}

	@Override
	protected void addURL(URL url) {
		// Any URL added through addURL is refused.
		throw new UnsupportedOperationException();
	}
}
