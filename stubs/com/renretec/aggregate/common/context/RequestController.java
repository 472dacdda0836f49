// Stand-in for the host server's request controller.
package com.renretec.aggregate.common.context;

public class RequestController {
}
