// Stand-in for the host server's favourite manager: favourites live as contexts under each user's favourites context.
package com.renretec.linkserver.favourite;

import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.action.ActionReferenceContext;

public class FavouriteManager {
  private static final FavouriteManager INSTANCE = new FavouriteManager();

  public static FavouriteManager get() {
    return INSTANCE;
  }

  public ActionReferenceContext create(String user, Favourite favourite) {
    ActionReferenceContext con = new ActionReferenceContext(favourite);
    LinkServer.getContextManager().get(ContextUtils.favouritesContextName(user), LinkServer.getCallerController()).addChild(con);
    return con;
  }
}
