package io.github.zalsarel.zenclave.local;

import com.sun.net.httpserver.HttpServer;

import java.util.Map;

import org.ic4j.types.Principal;

/** Stand-in: a interface HTTP da réplica da Internet Computer, como o ic4j-agent 0.7.2 a usa. */
final class Replica {

  Replica(HttpServer http, Map<Principal, Canister> canisters) {
    // TODO
  }
}
