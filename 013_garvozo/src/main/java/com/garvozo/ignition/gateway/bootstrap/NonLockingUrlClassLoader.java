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

import org.apache.commons.io.IOUtils;

/**
 * A URL classloader that copies its source jars before claiming them, ensuring that the file on disk is unlocked
 * and can be modified after the classloader has been created.
 */
public class NonLockingUrlClassLoader extends URLClassLoader {

  /**
   * Jars are copied into jarDir and the copy is loaded, so the source file stays unlocked.
   */
  protected final LoggerEx log = LogUtil.getSystemLogger("NonLockingUrlClassLoader");
  protected final File jarDir;
  protected final String name;
  protected final boolean cacheJars;

  /**
   * Create a new loader without caching jars
   * @param parent The parent classloader
   * @param jarDir The directory to use for copying jars. It is created if it doesn't exist.
   * @param name A name for the loader.
   */
  public NonLockingUrlClassLoader(ClassLoader parent,
                                  File jarDir,
                                  String name) {
    this(parent, jarDir, name, false);
  }

  public NonLockingUrlClassLoader(ClassLoader parent,
                                  File jarDir,
                                  String name,
                                  boolean cacheJars) {
    super(new URL[0], parent);
    this.jarDir = jarDir;
    this.name = name;
    this.cacheJars = cacheJars;
    if (!jarDir.exists() && !jarDir.mkdirs()) {
      log.warnf("Unable to create jar directory '%s' for '%s' classloader.", jarDir, name);
    }
  }

  public File getJarDir() {
    return jarDir;
  }

  /**
   * Add all the jars from a source directory to this classloader.
   * @param dir The directory with the jars.
   * @throws IOException If there's a problem copying.
   */
  public void addSourceDirectory(File dir) throws IOException {
    addSourceDirectory(dir, null);
  }

  /**
   * Add all the jars from a source directory to this classloader, and apply a filter to the list of files.
   */
  public void addSourceDirectory(File dir, FileFilter filter) throws IOException {

    // Only files ending in ".jar", in any case, are considered; the optional filter then narrows
    // them further.
    File[] jarFiles = dir.listFiles((dir1, name) -> {
      name = name.toLowerCase();
      return name.endsWith(".jar");
    });

    // listFiles returns null when dir is not a readable directory, in which case nothing is added.
    if (jarFiles != null) {

      for (File f : jarFiles) {
        if (filter == null || filter.accept(f)) {
          addJarFile(f);
        }
      }
    }

  }

  public void addJarFile(File f) throws IOException {
    addJarFile(f.getName(), new FileInputStream(f));
  }

  /**
   * Loads the file in place without copying.
   */
  public void addCachedJarFile(File cachedJar) throws MalformedURLException {
    super.addURL(cachedJar.toURI().toURL());
  }

  /**
   * Add a jar file, whose data comes from an InputStream, to this classloader. The InputStream will be
   * closed after the jar is copied.
   * @return The copy of the jar that actually gets added to this loader.
   * @throws IOException If there was a problem copying the file.
   */
  public File addJarFile(String filename, InputStream is) throws IOException {

    try {
      if(cacheJars)
      {
        // Cached copies keep the original filename, so adding a jar with the same name again
        // overwrites the earlier copy.
        File cachedJar = new File(jarDir + File.separator + filename);
        BootstrapFileUtils.copyFile(is, cachedJar);
        log.debugf("Adding jar file '%s' to classloader, jar will be cached", cachedJar.getName());
        super.addURL(cachedJar.toURI().toURL());
        return cachedJar;
      }
      else
      {
        // Strips the last four characters, assuming a ".jar" suffix; the temp file gets a unique
        // name and is removed at JVM exit.
        File temp = File.createTempFile(filename.substring(0, filename.length() - 4), ".jar", jarDir);
        BootstrapFileUtils.copyFile(is, temp);
        temp.deleteOnExit();

        log.debugf("Adding jar file '%s' to classloader, jar will be deleted on exit", temp.getName());
        super.addURL(temp.toURI().toURL());
        return temp;
      }
    }
    finally {
      // The stream is closed on every path, including when copying fails.
      IOUtils.closeQuietly(is);
    }
  }

  
  /**
   * Not supported; jars must be added through the addJarFile, addCachedJarFile or addSourceDirectory methods.
   */
  @Override
  protected void addURL(java.net.URL url) {
      // Blocks the inherited route so every URL goes through the copying methods.
      throw new UnsupportedOperationException();
  }
  
}
