package io.github.zalsarel.zenclave.local;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Executors;

import org.ic4j.types.Principal;

/**
 * Stand-in: o Zenclave local. Um programa que faz o papel da réplica da Internet Computer com os
 * canisters do Zenclave (declarações, pedidos de assinatura e de cadastro, traduções) e o de listas
 * de revogação, e o da autoridade certificadora da PKI de teste (CRLs e OCSP). Tudo em memória, em
 * 127.0.0.1.
 *
 * <pre>java -cp ... io.github.zalsarel.zenclave.local.LocalZenclave [porta]</pre>
 */
public final class LocalZenclave implements AutoCloseable {

  public static final int DEFAULT_PORT = 4943;
  public static final String ZENCLAVE_ID = "rrkah-fqaaa-aaaaa-aaaaq-cai";
  public static final String REVOCATION_ID = "ryjl3-tyaaa-aaaaa-aaaba-cai";

  private final HttpServer http;
  private final CertificateAuthority ca;
  private final RevocationCanister revocation;
  private final ZenclaveCanister zenclave;

  private LocalZenclave(HttpServer http) {
    this.http = http;
    String base = "http://127.0.0.1:" + port();
    this.ca = new CertificateAuthority(http, base);
    this.revocation = new RevocationCanister(ca.pki());
    this.zenclave = new ZenclaveCanister(ZENCLAVE_ID, revocation);
    new Replica(
        http,
        Map.of(
            Principal.fromString(ZENCLAVE_ID), zenclave,
            Principal.fromString(REVOCATION_ID), revocation));
  }

  /** Sobe o Zenclave local na porta dada (0: uma livre). */
  public static LocalZenclave start(int port) {
    try {
      HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
      http.setExecutor(Executors.newFixedThreadPool(8));
      LocalZenclave local = new LocalZenclave(http);
      http.start();
      return local;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public int port() {
    return http.getAddress().getPort();
  }

  public ZenclaveCanister zenclave() {
    return zenclave;
  }

  public RevocationCanister revocation() {
    return revocation;
  }

  public CertificateAuthority ca() {
    return ca;
  }

  @Override
  public void close() {
    http.stop(0);
  }

  /** Os comandos digitados: o que as telas e os administradores do Zenclave fazem. */
  public void command(String line, PrintStream out) {
    String[] w = line.trim().split("\\s+");
    switch (w[0]) {
      case "" -> {}
      default -> out.println(HELP);
    }
  }

  static final String HELP =
      String.join(
          "\n",
          "Comandos:",
          "  help");

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
    LocalZenclave local = start(port);
    System.out.println("Zenclave local em http://127.0.0.1:" + local.port());
    System.out.println("Canister do Zenclave:   " + ZENCLAVE_ID);
    System.out.println("Canister de revogação:  " + REVOCATION_ID);
    System.out.println(HELP);
    var in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line; (line = in.readLine()) != null; ) {
      if (line.trim().equals("quit")) break;
      try {
        local.command(line, System.out);
      } catch (RuntimeException e) {
        System.out.println("Erro: " + e.getMessage());
      }
    }
    local.close();
    System.exit(0);
  }
}
