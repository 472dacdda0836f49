// Stand-in for the host server's action input.
package com.renretec.aggregate.common.action;

public class ServerActionInput {
}
