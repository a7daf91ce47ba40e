/*
 * Stand-in for the update server: Jetty serves one folder over HTTP on 127.0.0.1, honouring
 * Range, on a free port.
 */
package com.belrolia.sdk.server;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.resource.ResourceFactory;

import java.io.File;
import java.net.InetSocketAddress;

/**
 * The constructor already starts Jetty, so url() works right away; stop() ends serving.
 */
public class UpdateServer {
    private final Server server = new Server(new InetSocketAddress("127.0.0.1", 0));

    public UpdateServer(File folder) throws Exception {
        ResourceHandler files = new ResourceHandler();
        files.setBaseResource(ResourceFactory.of(server).newResource(folder.toPath()));
        server.setHandler(files);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public void stop() throws Exception {
        server.stop();
    }
}
