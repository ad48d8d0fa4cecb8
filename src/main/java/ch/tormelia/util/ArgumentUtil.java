package ch.tormelia.util;

import java.util.Hashtable;

public class ArgumentUtil {

/**
 * Maps each "-name" to the argument that follows it, so "-server ftp.example.org" gives
 * server=ftp.example.org. A switch that stands alone, such as "-passive", maps to "".
 */
public static Hashtable getArguments(String[] argv) {
  Hashtable args = new Hashtable();

  for (int i = 0; i < argv.length; i++) {
    if (!argv[i].startsWith("-")) {
      continue;
    }

    String name = argv[i].substring(1);
    String value = "";
    if (i + 1 < argv.length && !argv[i + 1].startsWith("-")) {
      i++;
      value = argv[i];
    }

    args.put(name, value);
  }

  return args;
}
}
