/*
 * Server test case with normal setup that adds the SCADA plugin to the fixture's plugins to load.
 */
package com.renretec.linkserver.plugin.context.scada;

import com.renretec.linkserver.tests.ServerTestCase;

public class TestScada extends ServerTestCase{
	
	public TestScada() {
		super(SetupType.NORMAL);
		getFixture().addPluginToLoad(ScadaContextPlugin.ID);
	}

	public void testCreation() throws Exception {
		
	}
}
