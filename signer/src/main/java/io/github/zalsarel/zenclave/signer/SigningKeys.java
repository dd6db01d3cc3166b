package io.github.zalsarel.zenclave.signer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AuthProvider;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Abre a chave de quem assina, de três jeitos: o arquivo .pfx, o repositório do Windows, e o token
 * (PKCS#11, pelo arquivo de configuração do SunPKCS11). Só aceita um candidato inequívoco.
 */
public final class SigningKeys {

  /** A chave escolhida, com a cadeia inteira de onde ela veio. */
  public record SigningKey(PrivateKey key, String provider, List<X509Certificate> chain) {

    /**
     * The signer's own certificate is first. choose always puts at least one certificate in the
     * chain.
     */
    public X509Certificate certificate() {
      return chain.get(0);
    }

    /** O certificado da AC emissora (o segundo da cadeia), ou null se a cadeia não o tiver. */
    public X509Certificate issuer() {
      // A chain holding only the leaf gives null here.
      return chain.size() > 1 ? chain.get(1) : null;
    }
  }

  private SigningKeys() {}

  /** O arquivo .pfx, aberto com a senha. */
  public static SigningKey pkcs12(Path file, char[] password, String expectedCpf) {
    try (var in = Files.newInputStream(file)) {
      var store = KeyStore.getInstance("PKCS12");
      // A wrong password fails here. It is reported as IllegalStateException with the file name.
      store.load(in, password);
      return choose(store, null, password, expectedCpf);
    } catch (IOException | GeneralSecurityException e) {
      throw new IllegalStateException("Não foi possível abrir " + file + ": " + e.getMessage(), e);
    }
  }

  /** O repositório de certificados do Windows. */
  public static SigningKey windowsMy(String expectedCpf) {
    try {
      var store = KeyStore.getInstance("Windows-MY");
      // Windows-MY takes no stream and no password. The key is then read with a null password, and
      // the SunMSCAPI name is kept for signing.
      store.load(null, null);
      return choose(store, "SunMSCAPI", null, expectedCpf);
    } catch (IOException | GeneralSecurityException e) {
      throw new IllegalStateException(
          "Não foi possível ler o repositório do Windows: " + e.getMessage(), e);
    }
  }

  /** O token: configura o SunPKCS11 com o arquivo dado e abre o token com o PIN. */
  public static SigningKey pkcs11(Path config, char[] pin, String expectedCpf) {
    try {
      // configure returns a new instance from the config file. A provider already registered under
      // the same name is replaced below.
      Provider provider = Security.getProvider("SunPKCS11").configure(config.toString());
      // O login no token vale para o processo todo: sai do anterior, para o PIN ser conferido.
      if (Security.getProvider(provider.getName()) instanceof AuthProvider old) old.logout();
      // Remove, then add, so that lookups by name get this instance and not a stale one.
      Security.removeProvider(provider.getName());
      Security.addProvider(provider);
      var store = KeyStore.getInstance("PKCS11", provider);
      // The PIN logs into the token here. It is passed again to getKey in choose.
      store.load(null, pin);
      return choose(store, provider.getName(), pin, expectedCpf);
    } catch (IOException | GeneralSecurityException e) {
      throw new IllegalStateException(
          "Não foi possível abrir o token: " + e.getMessage(), e);
    }
  }

  /**
   * A única chave com certificado de e-CPF; com o CPF esperado em mãos, a única desse CPF.
   * Nenhuma ou mais de uma: aborta.
   */
  static SigningKey choose(KeyStore store, String name, char[] password, String expectedCpf)
      throws GeneralSecurityException {
    String alias = null;
    var others = new ArrayList<String>();
    for (var a : Collections.list(store.aliases())) {
      // Only private-key entries with an X.509 certificate count. Other entries do not even appear
      // in the error message.
      if (!store.isKeyEntry(a) || !(store.getCertificate(a) instanceof X509Certificate c)) continue;
      var found = CertificateCpf.of(c).orElse(null);
      // With no expected CPF, any certificate that carries a CPF matches.
      boolean matches = found != null
          && (expectedCpf == null || expectedCpf.equals(found));
      if (!matches) {
        // Non-matching keys are collected, masked, for the error message.
        others.add(found == null ? "sem CPF" : CertificateCpf.masked(found));
        continue;
      }
      // A second match aborts at once, without looking at the remaining aliases.
      if (alias != null) {
        throw new IllegalStateException(expectedCpf == null
            ? "Há mais de um certificado de e-CPF; deixe só o que vai usar."
            : "Há mais de um certificado com o CPF " + CertificateCpf.masked(expectedCpf)
                + "; deixe só o que vai usar.");
      }
      alias = a;
    }
    if (alias == null) {
      throw new IllegalStateException(expectedCpf == null
          ? "Nenhum certificado de e-CPF. Encontrados: %s."
              .formatted(others.isEmpty() ? "nenhum" : String.join(", ", others))
          : "Nenhum certificado com o CPF de quem pediu (%s). Encontrados: %s."
              .formatted(CertificateCpf.masked(expectedCpf),
                  others.isEmpty() ? "nenhum" : String.join(", ", others)));
    }
    var chain = store.getCertificateChain(alias);
    var certs = new ArrayList<X509Certificate>();
    // A store may give no chain for an entry. The chain is then only the leaf, and issuer()
    // returns null.
    if (chain != null) {
      for (var c : chain) certs.add((X509Certificate) c);
    } else {
      certs.add((X509Certificate) store.getCertificate(alias));
    }
    var key = (PrivateKey) store.getKey(alias, password);
    return new SigningKey(key, name, Collections.unmodifiableList(certs));
  }
}
