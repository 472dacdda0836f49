// Stand-in for the host server's operator dialogs, played on a text console: each dialog prints, and its answer is the next input line.
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.ValidationException;
import com.renretec.linkserver.context.BaseServerContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.URI;

public class ServerActionCommandProcessor {
  public static final String CANCEL = "cancel";

  private final BufferedReader in;
  private final PrintStream out;

  public ServerActionCommandProcessor(BufferedReader in, PrintStream out) {
    this.in = in;
    this.out = out;
  }

  private String readAnswer() {
    try {
      String line = in.readLine();
      return line == null ? CANCEL : line.trim();
    } catch(IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

  /**
   * Shows the table; an empty answer keeps it, "cancel" gives null, any other answer is read as
   * the table's text form. An answer that the fields' validators refuse is told and asked again.
   */
  public DataTable editData(String title, DataTable data) {
    out.println("edit: " + title);
    out.println(data);
    while(true) {
      out.println("(answer: a table, an empty line to accept, or " + CANCEL + ")");
      String answer = readAnswer();
      if(answer.equals(CANCEL)) {
        return null;
      }
      try {
        return BaseServerContext.conform(data.getFormat(), answer.isEmpty() ? data : DataTable.parse(data.getFormat(), answer));
      } catch(ValidationException ex) {
        out.println(ex.getMessage());
      }
    }
  }

  public void showMessage(String title, String message, int type) {
    out.println((title != null ? title + ": " : "") + message);
  }

  /**
   * Shows the widget's template; an empty answer or "cancel" leaves it unchanged (null), any other
   * answer is the edited template.
   */
  public String editWidget(String description, String server, String path, String template) {
    out.println("edit widget: " + path + " (" + description + ")");
    out.println(template);
    out.println("(answer: the edited template, an empty line or " + CANCEL + ")");
    String answer = readAnswer();
    return answer.isEmpty() || answer.equals(CANCEL) ? null : answer;
  }

  public void showSystemTree(String title, String[] paths) {
    out.println(title + ": " + String.join(", ", paths));
  }

  public void browse(URI uri) {
    out.println("browse: " + uri);
  }
}
