/*
 * Checks the static FileUtil helpers on files in a JUnit temporary folder. The tests cover
 * existence, size, date and extension queries, appending, creating, renaming and deleting. Where a
 * delete is expected to fail, errors captures the message that FileUtil writes to standard error.
 */
package ch.tormelia.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class FileUtilTest {

@Rule
public TemporaryFolder tmp = new TemporaryFolder();

/**
 * Swaps System.err for a buffer while the call runs and restores it in finally, so a failing
 * assertion inside does not leave stderr redirected. The buffer's text is returned.
 */
String errors(Runnable call) {
  ByteArrayOutputStream err = new ByteArrayOutputStream();
  PrintStream old = System.err;
  System.setErr(new PrintStream(err, true));
  try {
    call.run();
  }
  finally {
    System.setErr(old);
  }
  return err.toString();
}

@Test
public void asksAboutFiles() throws Exception {
  // The upper-case name checks that getExtension returns "txt" in lower case.
  File f = tmp.newFile("A.TXT");
  Files.writeString(f.toPath(), "12345");
  // A fixed local midnight makes getDateString predictable: day.month.year without zero padding.
  f.setLastModified(new GregorianCalendar(2026, Calendar.MARCH, 5).getTimeInMillis());
  String name = f.getPath();
  String dir = tmp.getRoot().getPath();

  assertTrue(FileUtil.fileExists(name));
  assertFalse(FileUtil.fileExists(dir));
  assertTrue(FileUtil.directoryExists(dir));
  assertFalse(FileUtil.directoryExists(name));
  assertEquals(5, FileUtil.getFileSize(name));
  assertEquals(f.lastModified(), FileUtil.getDate(name).getTime());
  assertEquals("5.3.2026", FileUtil.getDateString(name));
  assertEquals("txt", FileUtil.getExtension(name));
  // A name without a dot yields an empty extension.
  assertEquals("", FileUtil.getExtension(dir + "/noext"));
}

@Test
public void changesFiles() throws Exception {
  String a = tmp.getRoot() + "/a.txt";
  String b = tmp.getRoot() + "/b.txt";

  assertTrue(FileUtil.appendLine(a, "one"));
  assertTrue(FileUtil.appendLine(a, "two"));
  // appendLine creates the file and ends each line with CRLF.
  assertEquals("one\r\ntwo\r\n", Files.readString(new File(a).toPath()));
  // createFile on an existing file succeeds and empties it.
  assertTrue(FileUtil.createFile(a));
  assertEquals(0, FileUtil.getFileSize(a));
  assertTrue(FileUtil.rename(a, b));
  assertTrue(FileUtil.fileExists(b));
  assertTrue(FileUtil.deleteFile(b));
  assertFalse(FileUtil.fileExists(b));
  // Deleting a file that is already gone still returns true.
  assertTrue(FileUtil.deleteFile(b));

  String dir = tmp.newFolder("d").getPath();
  // deleteFile refuses a directory, reports it and leaves it in place.
  String err = errors(() -> assertFalse(FileUtil.deleteFile(dir)));
  assertTrue(err.contains("unable to delete file " + dir));
  assertTrue(FileUtil.directoryExists(dir));
}

@Test
public void createsAndDeletesDirectories() throws Exception {
  String dir = tmp.getRoot() + "/d";

  assertTrue(FileUtil.createDirectory(dir));
  assertTrue(FileUtil.directoryExists(dir));
  assertTrue(FileUtil.deleteDirectory(dir));
  assertFalse(FileUtil.directoryExists(dir));
  // Deleting an absent directory returns true.
  assertTrue(FileUtil.deleteDirectory(dir));

  String file = tmp.newFile("f").getPath();
  // deleteDirectory on a plain file fails, reports it and keeps the file.
  String err = errors(() -> assertFalse(FileUtil.deleteDirectory(file)));
  assertTrue(err.contains("unable to delete directory " + file));
  assertTrue(FileUtil.fileExists(file));
}
}
