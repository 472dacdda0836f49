// Stand-in for the host server's test helper: a jMock imposteriser that mocks classes as well as interfaces.
package com.renretec.aggregate.common.tests;

import org.jmock.api.Imposteriser;
import org.jmock.lib.legacy.ClassImposteriser;

public class ChaetalClassImposteriser {
  public static final Imposteriser INSTANCE = ClassImposteriser.INSTANCE;
}
