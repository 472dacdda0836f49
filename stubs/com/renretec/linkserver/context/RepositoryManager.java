// Stand-in for the host server's resource repository: runs each per-user builder whose resource the user lacks.
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.linkserver.LinkServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

public class RepositoryManager {
  private static final RepositoryManager INSTANCE = new RepositoryManager();

  private final List<DefaultResourceBuilder> builders = new CopyOnWriteArrayList<DefaultResourceBuilder>();

  public static RepositoryManager get() {
    return INSTANCE;
  }

  public void add(DefaultResourceBuilder builder) {
    builders.add(builder);
  }

  public void build(String username) {
    for(DefaultResourceBuilder builder : builders) {
      String path = builder.getMask().replace("%", username) + "." + builder.getName();
      if(LinkServer.getContextManager().get(path, LinkServer.getCallerController()) != null) {
        continue;
      }
      try {
        builder.build(username);
      } catch(ContextException | RuntimeException ex) {
        Logger.getLogger("ag.repository").error("Error building " + builder.getTypeDescription() + " '" + path + "'", ex);
      }
    }
  }
}
