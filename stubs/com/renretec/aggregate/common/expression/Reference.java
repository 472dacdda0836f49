// Stand-in for the host server's reference to a context, variable and field.
package com.renretec.aggregate.common.expression;

public class Reference {
  private final String text;

  public Reference(String text) {
    this.text = text;
  }

  @Override
  public String toString() {
    return text;
  }
}
