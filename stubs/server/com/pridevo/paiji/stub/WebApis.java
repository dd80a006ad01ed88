package com.pridevo.paiji.stub;

import com.sun.net.httpserver.HttpServer;

// SKELETON (issue 5): the weather and address web APIs' endpoints, to be written.
final class WebApis {
    private WebApis() {}
    static void register(HttpServer http) {}
}
