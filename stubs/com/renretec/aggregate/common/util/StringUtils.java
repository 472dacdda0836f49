// Stand-in for the host server's string helpers.
package com.renretec.aggregate.common.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

public class StringUtils {
  public static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;

  public static String print(Collection<String> items) {
    return String.join(", ", items);
  }
}
