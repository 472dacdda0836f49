// Stand-in for the host server's user context: the context of one user account.
package com.renretec.linkserver.user;

import com.renretec.aggregate.common.data.User;
import com.renretec.linkserver.context.BaseServerContext;

public class UserContext extends BaseServerContext {
  public UserContext(String name) {
    super(name);
  }

  public User getUser() {
    return new User();
  }
}
