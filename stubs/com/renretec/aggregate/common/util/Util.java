// Stand-in for the host server's utilities.
package com.renretec.aggregate.common.util;

import java.io.IOException;
import java.io.InputStream;

public class Util {
  public static byte[] readStream(InputStream stream) throws IOException {
    try(InputStream in = stream) {
      return in.readAllBytes();
    }
  }

  public static boolean equals(Object a, Object b) {
    return a == null ? b == null : a.equals(b);
  }
}
