/*
 * Uploads one local file to an FTP server using command-line options, making a set number of
 * attempts, each optionally bounded by a timeout. main checks the options into static fields, then
 * for each attempt starts a sender thread that connects, sets the mode, runs site commands, sends
 * and disconnects. When a timeout is given, it also starts a timer thread that only sleeps.
 * Whichever thread ends first writes its role into first and notifies on sync, and main waits for
 * that. The process exits 0 on a successful send, 1 on bad options, and 2 on a missing file or
 * when every attempt fails.
 */
import ch.tormelia.net.FTPClientProxy;
import ch.tormelia.util.ArgumentUtil;
import ch.tormelia.util.FileUtil;

import java.net.UnknownHostException;
import java.util.Hashtable;

class FTPClient implements Runnable {

/**
 * Thread roles; these are also the values written to first to tell main which thread finished.
 */
private final static int SENDER = 0;
private final static int TIMER  = 1;

/**
 * Shared monitor for the wait/notify handshake between main and the worker threads.
 */
private static Integer sync = new Integer(0);
private static int first = 0;

private static FTPClientProxy ftp = new FTPClientProxy();
private static Thread sender = null;
private static Thread timer = null;
private static String server;
private static int port;
private static String user;
private static String password;
private static String passives;
private static boolean passive;
private static String binarys;
private static boolean binary;
private static boolean silent = false;

private static String site1 = null;
private static String site2 = null;
private static String site3 = null;

private static String file;
private static String to;
private static int retry;
private static int timeout;
private static boolean sendStatus;
private static boolean connected;

private int type;
private int run;

/**
 * Prints to standard output unless -silent was given; a run above zero prefixes the message, so
 * run 2 prints "2: text" while run 0 prints the text alone.
 */
private static void log(int run, String message) {
  if (silent) {
    return;
  }

  if (run > 0) {
    System.out.println("" + run + ": " + message);
  }
  else {
    System.out.println(message);
  }
}

private static void error(int run, String message) {
  log(run, "*** ERROR *** " + message);
}

private static void showUsage() {
  log(0, "FTPClient Version 1.0b, (c) Example Software Ltd");
  log(0, "");
  log(0, "usage: java -jar ftpclient.jar <options> -send < file>");
  log(0, "");
  log(0, "required <options>:");
  log(0, "  -server   <ftp server>");
  log(0, "  -user     <ftp user>");
  log(0, "  -password <ftp password>");
  log(0, "");
  log(0, "optional <options>:");
  log(0, "  -passive  activate passive mode (default: active mode)");
  log(0, "  -binary   activate binary mode (default: ascii mode)");
  log(0, "  -retry    <number> number of retries (default: 0)");
  log(0, "  -timeout  <number> timeout for each retry in seconds (default: infinit)");
  log(0, "  -silent   suppress all messages (default: verbose mode)");
  log(0, "  -site1    1. site command");
  log(0, "  -site2    2. site command");
  log(0, "  -site3    3. site command");
}

/**
 * Returns false when server, user, password or send is missing or a number fails to parse, which
 * main answers with the usage text and exit code 1.
 */
private static boolean testArguments(Hashtable args) {
  server = (String)args.get("server");
  if (server == null) {
    return false;
  }

  String ports = (String)args.get("port");
  if (ports == null) {
    port = 21;
  }
  else {
    try {
      port = Integer.parseInt(ports);
    }
    catch (Exception e) {
      error(0, "invalid port number " + ports);
      return false;
    }
  }

  user = (String)args.get("user");
  if (user == null) {
    return false;
  }

  password = (String)args.get("password");
  if (password == null) {
    return false;
  }

  // Only the presence of the option matters; its value is replaced by the label used in the
  // connect log line.
  passives = (String)args.get("passive");
  if (passives != null) {
    passives = "passive";
    passive = true;
  }
  else {
    passives = "active";
    passive = false;
  }

  binarys = (String)args.get("binary");
  if (binarys != null) {
    binarys = "binary";
    binary = true;
  }
  else {
    binarys = "ascii";
    binary = false;
  }

  file = (String)args.get("send");
  if (file == null) {
    return false;
  }

  // The remote name is the part after the last backslash, so "C:\data\a.txt" becomes "a.txt"; a
  // path without a backslash is used whole.
  to = null;
  int i = file.lastIndexOf("\\");
  if (i < 0) {
    to = file;
  }
  else {
    to = file.substring(i + 1);
  }

  String silents = (String)args.get("silent");
  if (silents != null) {
    silent = true;
  }
  else {
    silent = false;
  }

  String retrys = (String)args.get("retry");
  if (retrys == null) {
    // Without -retry main makes one attempt; a value of 0 or less makes none, and main goes
    // straight to exit code 2.
    retry = 1;
  }
  else {
    try {
      retry = Integer.parseInt(retrys);
    }
    catch (Exception e) {
      error(0, "invalid retry number " + retrys);
      return false;
    }
  }

  String timeouts = (String)args.get("timeout");
  if (timeouts == null) {
    // main starts a timer only when timeout is above zero, so both -1 and 0 mean the attempt can
    // wait indefinitely.
    timeout = -1;
  }
  else {
    try {
      timeout = Integer.parseInt(timeouts);
    }
    catch (Exception e) {
      error(0, "invalid timeout number " + timeouts);
      return false;
    }
  }

  site1 = (String)args.get("site1");
  site2 = (String)args.get("site2");
  site3 = (String)args.get("site3");

  return true;
}

public FTPClient(int type, int run) {
  this.type = type;
  this.run = run;
}

/**
 * Returns true only after the send and disconnect both complete; an exception is logged, the
 * connection is closed if one was opened, and connected ends up false.
 */
private boolean sendFile() {
  try {
    log(0, "");

    // connected is static and is read by main on a timeout to decide whether the stalled
    // connection must be closed.
    connected = false;

    try {
      if (!ftp.connect(server, port, user, password, passive)) {
        error(run, "unable to connect to server " + server);
        return false;
      }

      connected = true;

      log(run, "connected to server " + server + ":" + port + " " + passives + "/" + binarys + ".");
    }
    catch (Exception e) {
      if (e instanceof UnknownHostException) {
        error(run, "unable to connect to server " + server + " " + e);
      }
      else {
        error(run, e.getMessage());
      }

      return false;
    }

    ftp.setBinaryMode(binary);


    // Site commands go out in the order 1, 2, 3, after the transfer mode is set and before the
    // upload.
    if (site1 != null) {
      ftp.site(site1);
    }
    if (site2 != null) {
      ftp.site(site2);
    }
    if (site3 != null) {
      ftp.site(site3);
    }

    log(run, "sending file " + file + " to " + to + " on " + server + " ...");
    ftp.send(file, to);

    log(run, "file sent to " + to + " on " + server + ".");
    ftp.disconnect();
    connected = false;

    log(run, "disconnected from server " + server + ".");

    return true;
  }
  catch (Exception e) {
    error(run, e.getMessage());
    if (connected) {
      try {
        ftp.disconnect();
      }
      catch (Exception d) {
      }
    }

    connected = false;
  }

  return false;
}

/**
 * The sender stores sendStatus before setting first, so main reads the result of this attempt when
 * it wakes. Exceptions are swallowed, so a stopped thread ends silently.
 */
public void run() {
  if (type == SENDER) {
    try {
      // Reset so that no status from an earlier attempt carries over.
      sendStatus = false;
      sendStatus = sendFile();
      first = SENDER;
      synchronized (sync) {
        sync.notify();
      }
    }
    catch (Exception e) {
    }
  }
  else {
    try {
      // The timeout is given in seconds, so a timeout of 30 sleeps 30000 ms.
      Thread.sleep(timeout * 1000);
      first = TIMER;
      synchronized (sync) {
        sync.notify();
      }
    }
    catch (Exception e) {
    }
  }
}

public static void main(String[] argv) {
  if (!testArguments(ArgumentUtil.getArguments(argv))) {
    showUsage();
    System.exit(1);
  }

  if (!FileUtil.fileExists(file)) {
    error(0, "file " + file + " does not exist");
    System.exit(2);
  }

  // Each iteration is one attempt; run counts from 1 and prefixes that attempt's log lines.
  for (int i = 0; i < retry; i++) {
    int run = i + 1;

    // -1 until a thread finishes, so that main does not wait for a wake-up that came before it.
    first = -1;
    sender = new Thread(new FTPClient(SENDER, run));
    sender.start();

    if (timeout > 0) {
      timer = new Thread(new FTPClient(TIMER, run));
      timer.start();
    }

    try {
      synchronized (sync) {
        // The loop condition lets main skip waiting when a thread has already notified, and it
        // makes main wait again after a wake-up that set nothing.
        while (first < 0) {
          sync.wait();
        }
      }

      // The sender finished first, so any timer is stopped; success exits 0, and failure falls
      // through to the next attempt.
      if (first == SENDER) {
        if (timeout > 0) {
          timer.stop();
        }
        if (sendStatus) {
          System.exit(0);
        }
      }
      else {
        // The timer finished first, so any open connection is closed and the sender is stopped
        // before the next attempt.
        if (connected) {
          try {
            ftp.disconnect();
          }
          catch (Exception d) {
          }
        }

        error(run, "timeout after " + timeout + "s");
        sender.stop();
      }
    }
    catch (Exception e) {
      error(run, e.getMessage());
    }
  }

  // Reached once every attempt has failed or timed out, or when retry allowed no attempts.
  System.exit(2);
}

}
