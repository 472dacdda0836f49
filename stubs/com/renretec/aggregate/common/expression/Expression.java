// Stand-in for the host server's expression: kept as text, not evaluated.
package com.renretec.aggregate.common.expression;

public class Expression {
  private final String text;

  public Expression(String text) {
    this.text = text;
  }

  public Expression(Reference reference) {
    this("{" + reference + "}");
  }

  public String getText() {
    return text;
  }

  @Override
  public String toString() {
    return text;
  }
}
