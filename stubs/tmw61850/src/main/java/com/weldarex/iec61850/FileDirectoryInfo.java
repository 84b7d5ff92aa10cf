// Stand-in for the TMW IEC 61850 client library (com.weldarex.iec61850), which no registry serves.
package com.weldarex.iec61850;

/** One entry of a server file directory. */
public class FileDirectoryInfo {
  private final String fileName;

  FileDirectoryInfo(String fileName) {
    this.fileName = fileName;
  }

  public String GetFileName() {
    return fileName;
  }
}
