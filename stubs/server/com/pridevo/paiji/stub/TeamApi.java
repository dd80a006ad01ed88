package com.pridevo.paiji.stub;

import com.sun.net.httpserver.HttpServer;

// SKELETON (issue 4): the team server's endpoints, to be written.
final class TeamApi {
    private TeamApi() {}
    static void register(HttpServer http) {}
}
