// Stand-in for the host server's binary data holder.
package com.renretec.aggregate.common.data;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextManager;

import java.util.Arrays;

public class Data implements Cloneable {
  private String name;
  private byte[] data;

  public Data() {
  }

  public Data(byte[] data) {
    this.data = data;
  }

  public byte[] getData() {
    return data;
  }

  public void setData(byte[] data) {
    this.data = data;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * Data here is always held inline, so there is nothing to load.
   */
  public byte[] fetchData(ContextManager cm, CallerController caller) {
    return data;
  }

  @Override
  public Data clone() {
    Data copy = new Data(data == null ? null : data.clone());
    copy.name = name;
    return copy;
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof Data && Arrays.equals(data, ((Data) obj).data);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(data);
  }
}
