// Stand-in for the host server's caller data.
package com.renretec.linkserver.context;

public class ServerCallerData {
}
