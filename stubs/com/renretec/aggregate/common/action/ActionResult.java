// Stand-in for the host server's action result.
package com.renretec.aggregate.common.action;

public class ActionResult {
}
