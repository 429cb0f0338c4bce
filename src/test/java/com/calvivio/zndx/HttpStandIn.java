package com.calvivio.zndx;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Surefire's run listener: the HTTP stand-in (stubs/standin/FileServer) serves the hosts the code
 * names on 127.0.0.1 for the whole run.
 */
public class HttpStandIn extends RunListener {

	@Override
	public void testRunStarted(Description description) {
		standin.FileServer.start();
	}
}
