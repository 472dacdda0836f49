// Stand-in for the host server's function definition.
package com.renretec.aggregate.common.context;

import com.renretec.aggregate.common.datatable.TableFormat;

public class FunctionDefinition {
  private final String name;
  private final TableFormat inputFormat;
  private final TableFormat outputFormat;
  private final String description;
  private final String group;
  private FunctionImplementation implementation;

  public FunctionDefinition(String name, TableFormat inputFormat, TableFormat outputFormat, String description, String group) {
    this.name = name;
    this.inputFormat = inputFormat;
    this.outputFormat = outputFormat;
    this.description = description;
    this.group = group;
  }

  public FunctionDefinition(String name, TableFormat inputFormat, TableFormat outputFormat, String description) {
    this(name, inputFormat, outputFormat, description, null);
  }

  public String getName() {
    return name;
  }

  public TableFormat getInputFormat() {
    return inputFormat;
  }

  public TableFormat getOutputFormat() {
    return outputFormat;
  }

  public String getDescription() {
    return description;
  }

  public String getGroup() {
    return group;
  }

  public FunctionImplementation getImplementation() {
    return implementation;
  }

  public void setImplementation(FunctionImplementation implementation) {
    this.implementation = implementation;
  }

  @Override
  public String toString() {
    return name + " (" + description + ")";
  }
}
