package com.eg.appshell.stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for the web site's domain-check endpoint, on a port of this machine: GET /check
 * answers 200 after the given delay, anything else 404.
 */
public final class CheckSite {
    private CheckSite() {
    }

    public static MockWebServer start(int port, long delayMillis) throws IOException {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (!"/check".equals(request.getPath())) {
                    return new MockResponse().setResponseCode(404);
                }
                return new MockResponse().setBody("ok").setHeadersDelay(delayMillis, TimeUnit.MILLISECONDS);
            }
        });
        server.start(InetAddress.getByName("localhost"), port);
        return server;
    }
}
