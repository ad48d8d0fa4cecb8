package ch.tormelia.util;

/**
 * Writes messages to standard error.
 */
public class Log {

public static void syserr(String message) {
  System.err.println(message);
}

public static void error(String message) {
  System.err.println("*** ERROR *** " + message);
}
}
