package ch.tormelia.net;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * The FTP calls of the upload tool, on Apache Commons Net. Each connect starts a fresh client.
 */
public class FTPClientProxy {

private FTPClient ftp;

/**
 * Returns false when the server refuses the connection or the login.
 */
public boolean connect(String server, int port, String user, String password, boolean passive) throws IOException {
  ftp = new FTPClient();
  ftp.connect(server, port);

  if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()) || !ftp.login(user, password)) {
    ftp.disconnect();
    return false;
  }

  if (passive) {
    ftp.enterLocalPassiveMode();
  }

  return true;
}

public void setBinaryMode(boolean binary) throws IOException {
  ftp.setFileType(binary ? FTP.BINARY_FILE_TYPE : FTP.ASCII_FILE_TYPE);
}

public void site(String command) throws IOException {
  ftp.sendSiteCommand(command);
}

/**
 * Throws with the server's reply when the file is not stored.
 */
public void send(String localFile, String remoteName) throws IOException {
  InputStream in = new FileInputStream(localFile);
  try {
    if (!ftp.storeFile(remoteName, in)) {
      throw new IOException("unable to send file " + localFile + ": " + ftp.getReplyString().trim());
    }
  }
  finally {
    in.close();
  }
}

/**
 * Closes the connection without a logout: main also calls this to drop the connection of a
 * timed-out attempt while the sender still holds it waiting for a reply, and a logout would wait
 * behind the sender.
 */
public void disconnect() throws IOException {
  ftp.disconnect();
}
}
