package io.github.zalsarel.zenclave.local;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Executors;

import org.ic4j.types.Principal;
import org.ic4j.types.PrincipalError;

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
  private final ZenclaveCanister zenclave;

  private LocalZenclave(HttpServer http) {
    this.http = http;
    String base = "http://127.0.0.1:" + port();
    this.ca = new CertificateAuthority(http, base);
    var revocation = new RevocationCanister();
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

  public CertificateAuthority ca() {
    return ca;
  }

  @Override
  public void close() {
    http.stop(0);
    ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
  }

  /** Os comandos digitados: o que as telas e os administradores do Zenclave fazem. */
  public void command(String line, PrintStream out) {
    String[] w = line.trim().split("\\s+");
    switch (w[0]) {
      case "" -> {}
      case "register" -> {
        long id = zenclave.registerExternalSystem(Principal.fromString(w[1]));
        out.println("Sistema externo " + id + " registrado para " + w[1] + ": submete e consulta.");
      }
      case "maintenance" -> {
        zenclave.setMaintenance(w[1].equals("on"));
        out.println("Modo de manutenção " + (w[1].equals("on") ? "ligado: escritas recusadas." : "desligado."));
      }
      case "issue" -> {
        var file = Path.of(w[1]);
        var name = String.join(" ", Arrays.copyOfRange(w, 4, w.length));
        var issued = ca.issue(name, w[2], file, w[3].toCharArray());
        out.println(
            "Certificado " + issued.certificate().getSerialNumber() + " gravado em " + file);
      }
      case "sign-request" -> {
        if (w.length < 3) {
          throw new IllegalArgumentException("Uso: sign-request <cpf> <nome...>");
        }
        synchronized (zenclave) {
          var r = zenclave.signing.create(w[1], String.join(" ", Arrays.copyOfRange(w, 2, w.length)));
          out.println("Pedido de assinatura " + r.id + " (" + r.items.size() + " declarações): "
              + zenclave.signing.url(r));
        }
      }
      case "enroll-request" -> {
        if (w.length != 2) {
          throw new IllegalArgumentException("Uso: enroll-request <principal>");
        }
        Principal principal;
        try {
          principal = Principal.fromString(w[1]);
        } catch (PrincipalError e) {
          throw new IllegalArgumentException("Principal inválido: " + w[1]);
        }
        synchronized (zenclave) {
          var r = zenclave.enrollment.create(principal);
          out.println("Pedido de cadastro " + r.id + ": " + zenclave.enrollment.url(r));
        }
      }
      case "revoke" -> {
        ca.revoke(new BigInteger(w[1]));
        out.println("Serial " + w[1] + " revogado.");
      }
      default -> out.println(HELP);
    }
  }

  static final String HELP =
      String.join(
          "\n",
          "Comandos:",
          "  register <principal>                          registra um sistema externo",
          "  maintenance on|off                            liga/desliga o modo de manutenção",
          "  issue <arquivo.p12> <cpf> <senha> <nome...>   emite um e-CPF de teste",
          "  sign-request <cpf> <nome...>                  pede a assinatura das declarações pendentes",
          "  enroll-request <principal>                    pede o cadastro do principal na organização",
          "  revoke <serial>                               revoga um certificado",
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
