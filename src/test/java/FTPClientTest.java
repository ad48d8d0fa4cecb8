/*
 * Runs the upload program in a separate JVM against an embedded FTP server and checks its exit
 * code, its merged output and what the server received. startServer starts one server for the
 * whole class, with a filter that records every command line and can hold up TYPE. clear resets
 * that shared state before each test. Each test then drives run or upload. The tests expect exit
 * code 0 for a sent file, 1 for bad arguments with the usage text, and 2 for a missing file or
 * failed attempts.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.TimeUnit;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.*;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.*;

/**
 * Runs the program as its users do, in a child JVM, against an Apache FtpServer on a loopback port.
 */
public class FTPClientTest {

static File home;
static File dir;
static int port;
/**
 * Server threads add to this list while the test thread reads it, so it is synchronized.
 */
static List<String> commands = Collections.synchronizedList(new ArrayList<String>());
/**
 * Written by the test thread and read on server threads, hence volatile.
 */
static volatile boolean stall;
String out;

@BeforeClass
public static void startServer() throws Exception {
  home = Files.createTempDirectory("home").toFile();
  dir = Files.createTempDirectory("local").toFile();
  FtpServerFactory factory = new FtpServerFactory();
  ListenerFactory listener = new ListenerFactory();
  listener.setServerAddress("127.0.0.1");
  // Port 0 lets the system choose a free port. The real port is read back after start.
  listener.setPort(0);
  factory.addListener("default", listener.createListener());
  BaseUser user = new BaseUser();
  user.setName("demo");
  user.setPassword("demo");
  user.setHomeDirectory(home.getPath());
  user.setAuthorities(List.of(new WritePermission()));
  factory.getUserManager().save(user);
  factory.setFtplets(Map.of("record", new DefaultFtplet() {
    public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws FtpException {
      commands.add(request.getRequestLine());
      // A one-minute sleep outlasts both the one-second client timeout and the 30-second run
      // limit, so only the program's own timeout can end that attempt.
      if (stall && request.getCommand().equals("TYPE")) {
        try {
          Thread.sleep(60000);
        }
        catch (InterruptedException e) {
        }
      }
      return FtpletResult.DEFAULT;
    }
  }));
  factory.createServer().start();
  port = factory.getListener("default").getPort();
}

@Before
public void clear() {
  commands.clear();
  stall = false;
}

int run(String... args) throws Exception {
  // Starts the same Java installation with the test class path and the FTPClient main class.
  List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "FTPClient"));
  cmd.addAll(List.of(args));
  // The working directory makes relative names such as "d.txt" resolve in the local temp folder.
  // Merging stderr keeps Log output in order with the rest.
  Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
  boolean ended = p.waitFor(30, TimeUnit.SECONDS);
  if (!ended) {
    // Kills a hung child before the assertion fails, so it does not outlive the test.
    p.destroyForcibly();
  }
  assertTrue("the program ended in time", ended);
  out = new String(p.getInputStream().readAllBytes());
  return p.exitValue();
}

int upload(String file, String... options) throws Exception {
  // Builds the common arguments for the test server; options are appended after "-send".
  List<String> args = new ArrayList<>(List.of("-server", "127.0.0.1", "-port", "" + port, "-user", "demo", "-password", "demo", "-send", file));
  args.addAll(List.of(options));
  return run(args.toArray(new String[0]));
}

@Test
public void uploadsWithDefaults() throws Exception {
  // The local name holds a backslash, and the expected remote name is "a.txt": "in\a.txt" is
  // stored as "a.txt".
  Files.writeString(new File(dir, "in\\a.txt").toPath(), "hello");
  assertEquals(0, upload("in\\a.txt"));
  // Output starts with an empty line, and each message carries the attempt number. Without options
  // the program reports active mode and ASCII.
  assertEquals("\n1: connected to server 127.0.0.1:" + port + " active/ascii.\n"
    + "1: sending file in\\a.txt to a.txt on 127.0.0.1 ...\n"
    + "1: file sent to a.txt on 127.0.0.1.\n"
    + "1: disconnected from server 127.0.0.1.\n", out);
  assertEquals("hello", Files.readString(new File(home, "a.txt").toPath()));
  assertTrue(commands.contains("TYPE A"));
  assertTrue(commands.stream().anyMatch(c -> c.startsWith("PORT ")));
}

@Test
public void uploadsPassiveBinary() throws Exception {
  // CR, LF, 0 and 255 would change under an ASCII transfer, so byte equality proves binary type.
  byte[] bytes = {'a', '\r', '\n', 0, (byte)255, '\n', 'b'};
  Files.write(new File(dir, "b.bin").toPath(), bytes);
  assertEquals(0, upload("b.bin", "-passive", "-binary"));
  assertTrue(out.contains("1: connected to server 127.0.0.1:" + port + " passive/binary."));
  assertArrayEquals(bytes, Files.readAllBytes(new File(home, "b.bin").toPath()));
  assertTrue(commands.contains("PASV"));
  assertTrue(commands.contains("TYPE I"));
}

@Test
public void sendsSiteCommandsInOrderAfterType() throws Exception {
  Files.writeString(new File(dir, "c.txt").toPath(), "c");
  // "-site3" is given before "-site1", yet the expected order is by number, and after TYPE.
  assertEquals(0, upload("c.txt", "-site3", "THREE c.txt", "-site1", "ONE c.txt"));
  List<String> sent = new ArrayList<>(commands);
  sent.removeIf(c -> !c.startsWith("TYPE") && !c.startsWith("SITE"));
  assertEquals(List.of("TYPE A", "SITE ONE c.txt", "SITE THREE c.txt"), sent);
}

@Test
public void retriesAfterTimeoutAndRefusedLogin() throws Exception {
  Files.writeString(new File(dir, "d.txt").toPath(), "d");
  // This socket never accepts, so the connection opens but no greeting arrives. With "-retry 2",
  // both attempts time out after one second and the exit code is 2.
  try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
    assertEquals(2, run("-server", "127.0.0.1", "-port", "" + silent.getLocalPort(), "-user", "demo", "-password", "demo", "-retry", "2", "-timeout", "1", "-send", "d.txt"));
  }
  assertTrue(out.contains("1: *** ERROR *** timeout after 1s"));
  assertTrue(out.contains("2: *** ERROR *** timeout after 1s"));

  // A server that stops answering after the login: dropping the connection must not hang main.
  stall = true;
  assertEquals(2, upload("d.txt", "-timeout", "1"));
  assertTrue(out.contains("1: *** ERROR *** timeout after 1s"));

  // A wrong password is refused at login, and nothing may be stored.
  assertEquals(2, run("-server", "127.0.0.1", "-port", "" + port, "-user", "demo", "-password", "wrong", "-retry", "2", "-send", "d.txt"));
  assertTrue(out.contains("1: *** ERROR *** unable to connect to server 127.0.0.1"));
  assertTrue(out.contains("2: *** ERROR *** unable to connect to server 127.0.0.1"));
  assertFalse(new File(home, "d.txt").exists());

  // A refused connection fails at once, which must not leave main waiting for a wake-up it missed.
  ServerSocket closed = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
  closed.close();
  // With "-retry 10" the tenth attempt must still be reported.
  assertEquals(2, run("-server", "127.0.0.1", "-port", "" + closed.getLocalPort(), "-user", "demo", "-password", "demo", "-retry", "10", "-send", "d.txt"));
  assertTrue(out.contains("10: *** ERROR *** Connection refused"));
}

@Test
public void silentPrintsNothing() throws Exception {
  Files.writeString(new File(dir, "e.txt").toPath(), "e");
  assertEquals(0, upload("e.txt", "-silent"));
  assertEquals("", out);
  assertTrue(new File(home, "e.txt").exists());
}

@Test
public void wrongInputShowsUsageOrMissingFile() throws Exception {
  String[] all = {"-server", "127.0.0.1", "-user", "demo", "-password", "demo", "-send", "none.txt"};
  for (int i = 0; i < all.length; i += 2) {
    List<String> args = new ArrayList<>(List.of(all));
    args.subList(i, i + 2).clear();
    assertEquals(1, run(args.toArray(new String[0])));
    assertTrue(out.contains("usage: java -jar ftpclient.jar"));
  }
  // A non-numeric value for any numeric option also gives usage.
  for (String number : new String[] {"-port", "-retry", "-timeout"}) {
    List<String> args = new ArrayList<>(List.of(all));
    args.addAll(List.of(number, "x"));
    assertEquals(1, run(args.toArray(new String[0])));
    assertTrue(out.contains("usage: java -jar ftpclient.jar"));
  }
  assertEquals(2, run(all));
  // The missing file is reported as the only output line, with no leading blank line.
  assertEquals("*** ERROR *** file none.txt does not exist\n", out);
}
}
