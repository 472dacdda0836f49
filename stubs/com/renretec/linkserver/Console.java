// Stand-in for the host server's operator interface: one command a line, answers printed.
package com.renretec.linkserver;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.sync.SynchronizationParameters;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryResultItem;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.action.ServerActionCommandProcessor;
import com.renretec.linkserver.action.ServerActionDefinition;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.plugin.context.discovery.AbstractDiscoveryProvider;
import com.renretec.linkserver.plugin.device.ip.IpHostDeviceDriver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class Console {
  private final BufferedReader in;
  private final PrintStream out;
  private final ServerActionCommandProcessor processor;

  public Console(BufferedReader in, PrintStream out) {
    this.in = in;
    this.out = out;
    processor = new ServerActionCommandProcessor(in, out);
  }

  public void run() throws IOException {
    String line;
    out.println("ready; commands: ls, get, set, call, act, events, device add, sync, discover, quit");
    while((line = in.readLine()) != null) {
      String[] words = line.trim().split("\\s+", 4);
      if(words[0].isEmpty()) {
        continue;
      }
      if(words[0].equals("quit")) {
        return;
      }
      try {
        execute(words);
      } catch(Exception ex) {
        out.println("error: " + (ex.getMessage() != null ? ex.getMessage() : ex.toString()));
      }
    }
  }

  private Context context(String path) {
    Context con = LinkServer.getContextManager().get(path, LinkServer.getCallerController());
    if(con == null) {
      throw new IllegalArgumentException("No context '" + path + "'");
    }
    return con;
  }

  public void execute(String[] w) throws Exception {
    switch(w[0]) {
      case "ls":
        list(context(w.length > 1 ? w[1] : ""));
        break;
      case "get":
        out.println(context(w[1]).getVariable(w[2], LinkServer.getCallerController()));
        break;
      case "set":
        Context con = context(w[1]);
        con.setVariable(w[2], LinkServer.getCallerController(), DataTable.parse(con.getVariableDefinition(w[2]).getFormat(), w[3]));
        out.println("ok");
        break;
      case "call":
        con = context(w[1]);
        FunctionDefinition fd = con.getFunctionDefinition(w[2]);
        DataTable input = w.length > 3 && fd != null ? DataTable.parse(fd.getInputFormat(), w[3]) : null;
        out.println(con.callFunction(w[2], LinkServer.getCallerController(), input));
        break;
      case "act":
        ServerContext sc = (ServerContext) context(w[1]);
        ServerActionDefinition ad = sc.getActionDefinition(w[2]);
        if(ad == null) {
          throw new IllegalArgumentException("No action '" + w[2] + "' in '" + w[1] + "'");
        }
        ad.instantiate().run(ad, sc, LinkServer.getCallerController(), processor);
        out.println("done");
        break;
      case "events":
        for(Event ev : LinkServer.getDaoFactory().getEventDao().getEvents()) {
          if(w.length < 2 || ev.getContext().equals(w[1])) {
            out.println(ev);
          }
        }
        break;
      case "device":
        if(w.length < 4 || !w[1].equals("add")) {
          throw new IllegalArgumentException("Usage: device add <name> <driverId>");
        }
        DefaultDeviceContext dc = LinkServer.getDeviceManager().addDevice(LinkServer.ADMIN, w[2], w[3]);
        dc.start();
        out.println("added " + dc.getPath());
        break;
      case "sync":
        dc = (DefaultDeviceContext) context(w[1]);
        dc.synchronize(SynchronizationParameters.full());
        out.println(dc.describe());
        break;
      case "discover":
        discover(String.join(" ", w).split("\\s+"));
        break;
      default:
        out.println("unknown command: " + w[0]);
    }
  }

  /**
   * discover &lt;address&gt; [create &lt;device name&gt;] [service...]: probes the address with the IP host
   * driver's discovery provider and prints each service probed, found with its settings or not
   * found; with create, makes a device of the address with the services found.
   */
  private void discover(String[] a) throws Exception {
    boolean create = a.length > 2 && a[2].equals("create");
    if(a.length < 2 || create && a.length < 4) {
      throw new IllegalArgumentException("Usage: discover <address> [create <device name>] [service...]");
    }
    AbstractDiscoveryProvider provider = (AbstractDiscoveryProvider) LinkServer.getDeviceManager().createDiscoveryProvider(IpHostDeviceDriver.ID);
    Map<DiscoverableServiceDefinition, List<DiscoveryResultItem>> findings = provider.discover(a[1], Arrays.asList(a).subList(create ? 4 : 2, a.length));
    boolean found = false;
    for(Map.Entry<DiscoverableServiceDefinition, List<DiscoveryResultItem>> finding : findings.entrySet()) {
      StringBuilder sb = new StringBuilder(finding.getKey().getId()).append(finding.getValue() != null ? " found" : " not found");
      for(DiscoveryResultItem item : finding.getValue() != null ? finding.getValue() : Arrays.<DiscoveryResultItem>asList()) {
        sb.append(" [").append(item.getParameters()).append(']');
        found = true;
      }
      out.println(sb);
    }
    if(create && !found) {
      out.println("nothing found; no device created");
    } else if(create) {
      DefaultDeviceContext dc = provider.createDevice(LinkServer.ADMIN, a[3], a[1], findings);
      dc.start();
      out.println("created " + dc.getPath());
    }
  }

  private void list(Context con) {
    for(Context child : con.getChildren()) {
      out.println("context  " + child.getName() + " - " + child.getDescription());
    }
    for(VariableDefinition vd : con.getVariableDefinitions(null)) {
      out.println("variable " + vd);
    }
    for(FunctionDefinition fd : con.getFunctionDefinitions()) {
      out.println("function " + fd);
    }
    for(EventDefinition ed : con.getEventDefinitions()) {
      out.println("event    " + ed);
    }
    if(con instanceof ServerContext) {
      for(ServerActionDefinition ad : ((ServerContext) con).getActionDefinitions()) {
        out.println("action   " + ad);
      }
    }
  }
}
