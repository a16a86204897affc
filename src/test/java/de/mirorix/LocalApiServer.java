package de.mirorix;

import java.io.File;
import java.io.IOException;

import org.junit.rules.ExternalResource;

import stubs.server.ApiServer;

/**
 * The local API server (stubs/server-data on the testing-server port) for one test class:
 * {@code @ClassRule public static final LocalApiServer SERVER = new LocalApiServer();}
 */
public class LocalApiServer extends ExternalResource {

	private ApiServer mServer;

	@Override
	protected void before() throws IOException {
		start();
	}

	@Override
	protected void after() {
		stop();
	}

	public void start() throws IOException {
		mServer = ApiServer.start(new File("stubs/server-data"), ApiServer.DEFAULT_PORT);
	}

	public void stop() {
		mServer.stop();
	}
}
