/*
 * Maps each supported archive type to its filename extension and builds filename filters that
 * recognise files by that extension. Each constant holds its own filter, which matches names
 * ending in a dot followed by that constant's extension. fromFilename picks the first constant, in
 * declaration order, whose extension ends the name. The shared whole-name filter accepts a name
 * when any constant's filter accepts it.
 */
package com.ibm.servicestation.utils;

import java.io.File;
import java.io.FilenameFilter;

public enum ArchiveFormat
{
  TAR("tar"),
  TAR_XZ("tar.xz"),
  ZIP("zip");

  static final String COPYRIGHT = "Acme Confidential\n" +
  "Technical Support Appliance Version 2 Release 11 Modification 0\n" +
  "(C) Copyright Acme Ltd. 2011, 2022";

  private final String filenameExtension;
  private final FilenameFilter filenameFilter;
  private String supportedInfo=null;

  /**
   * Builds this constant's filter once, at construction. The check is case-sensitive, so "a.ZIP"
   * is not accepted.
   */
  ArchiveFormat(String filenameExtension) {
    this.filenameExtension = filenameExtension;
    this.filenameFilter = new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name) {
        boolean accept = false;
        for (ArchiveFormat archiveFormat : ArchiveFormat.values()) {
          // Only this format's extension is checked; the assignment keeps that check's result.
          if (archiveFormat == ArchiveFormat.this
              && (accept = name.endsWith("."+archiveFormat.getFilenameExtension()))) {
            break;
          }
        }
        return accept;
      }
    };
  }

  public String getFilenameExtension() {
    return this.filenameExtension;
  }

  public FilenameFilter getFilenameFilter() {
    return this.filenameFilter;
  }

  public String getSupportedInfo() {
    return this.supportedInfo;
  }

  public static ArchiveFormat fromFilename(String filename) {
    // Stays null for a null filename or when no extension matches.
    ArchiveFormat archiveFormat = null;
    if (filename != null) {
      for (ArchiveFormat anArchiveFormat : values()) {
        // The leading dot prevents false prefixes: for "data.tar.xz", ".tar" fails and ".tar.xz"
        // matches, which gives TAR_XZ.
        if (filename.endsWith("."+anArchiveFormat.getFilenameExtension())) {
          archiveFormat = anArchiveFormat;
          break;
        }
      }
    }
    return archiveFormat;
  }

  private static FilenameFilter wholeFilenameFilter = null;

  public static FilenameFilter getWholeFilenameFilter() {
    // Created on first call and then reused, so every later caller gets the same filter object.
    if (wholeFilenameFilter == null) {
      wholeFilenameFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
          boolean accept = false;
          for (ArchiveFormat archiveFormat : ArchiveFormat.values()) {
            if (accept = archiveFormat.getFilenameFilter().accept(dir,name)) {
              break;
            }
          }
          return accept;
        }
      };
    }
    return wholeFilenameFilter;
  }
}
