/*
 * Static helpers over java.io.File paths: modification date and size, existence checks, rename,
 * create, append a line, recursive directory delete and lower-cased extension. Most failures are
 * reported by a false or empty return rather than an exception. deleteDirectory calls itself for
 * subdirectories and deleteFile for files.
 */
package ch.tormelia.util;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Random;

public class FileUtil {

static Random r = new Random();
	
public static Date getDate(String fname) {
  File f = new File(fname);
  if (f == null) {
   return null;
  }
  // lastModified returns 0 for a missing file, which gives the epoch date rather than null.
  return new Date(f.lastModified());
}

public static String getDateString(String fname) {
  Date d = getDate(fname);
  if (d == null) {
   return "";
  }
  
  // Formats as day.month.year; getMonth counts from 0 and getYear from 1900, which explains the
  // added 1 and 1900.
  return "" + d.getDate() + "." + (1 + d.getMonth()) + "." + (1900 + d.getYear());
}

public static long getFileSize(String fname) {
 try {
	return new File(fname).length();
 }
 catch (Exception e) {
  return 0;
 }
}

public static boolean fileExists(String fname) {
  File f = new File(fname);
  return f.exists() && f.isFile();
}

public static boolean directoryExists(String fname) {
  File f = new File(fname);
  return f.exists() && f.isDirectory();
}

public static boolean rename(String input, String output) {
  File f1 = new File(input);
  File f2 = new File(output);
  return f1.renameTo(f2);
}

/**
 * A missing path counts as deleted; a path that exists but is not a plain file is refused and
 * logged.
 */
public static boolean deleteFile(String fname) {
  File f = new File(fname);
  if (!f.exists()) {
    return true;
  }

  if (f.isFile()) {
    return f.delete();
  }

  Log.syserr("unable to delete file " + fname);
  return false;
}

public static boolean createFile(String fname) {
  try {
    FileOutputStream f = new FileOutputStream(fname);
    f.close();

    return true;
  }
  catch (Exception e) {
  }

  return false;
}

public static boolean appendLine(String fname, String line) {
  try {
    // true opens the file in append mode, creating it if absent; each line is terminated with CR
    // LF.
    FileOutputStream o = new FileOutputStream(fname, true);
    o.write((line + "\r\n").getBytes());
    o.flush();
    o.close();

    return true;
  }
  catch (Exception e) {
  }

  return false;
}

public static boolean createDirectory(String dname) {
  File dir = new File(dname);

  return dir.mkdir();
}

/**
 * Empties the directory depth-first and then deletes it; the results of the per-entry deletes are
 * ignored, so the final delete fails if anything is left.
 */
public static boolean deleteDirectory(String dname) {
  File dir = new File(dname);

  if (!dir.exists()) {
    return true;
  }

  if (!dir.isDirectory()) {
    Log.error("unable to delete directory " + dname);

    return false;
  }

  String[] files = dir.list();

  // A directory that cannot be listed is not emptied, and only the final delete is tried.
  if (files == null) {
    return dir.delete();
  }

  for (int i = 0; i < files.length; i++) {
    // Child paths are joined with a backslash.
    String fname = dname + "\\" + files[i];
    File f2 = new File(fname);

    if (f2.isDirectory()) {
      deleteDirectory(fname);
    }
    else {
      deleteFile(fname);
    }
  }

  return dir.delete();
}

/**
 * Only the final name is examined: "Report.TXT" gives "txt", "archive.tar.gz" gives "gz", and a
 * name without a dot gives "".
 */
public static String getExtension(String fname) {
  File f = new File(fname);
  String name = f.getName();

  int index = name.lastIndexOf(".");

  if (index < 0) {
    return "";
  }

  return name.substring(index + 1).toLowerCase();
}
}
