package io.github.zalsarel.zenclave.signer;

import io.github.zalsarel.zenclave.client.ZenclaveException;
import io.github.zalsarel.zenclave.client.ZenclaveValidationException;
import io.github.zalsarel.zenclave.client.enrollment.ClaimedEnrollment;
import io.github.zalsarel.zenclave.client.enrollment.EnrollmentRequestClient;
import io.github.zalsarel.zenclave.client.enrollment.SignedTerm;
import io.github.zalsarel.zenclave.client.signing.Language;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.ic4j.agent.identity.BasicIdentity;

/**
 * One credenciamento — the mirror of {@link SigningSession}. {@code claim}
 * the term, confer it ({@link EnrollmentCheck}), show the text, and sign it
 * on acceptance: CMS over the term with an AD-RB policy, optionally OCSP,
 * and the revocation lists of the chain.
 */
public final class EnrollmentSession implements AutoCloseable {

  /** Step markers for the caller's progress display. */
  public interface Progress {
    /**
     * Every step defaults to a no-op, so callers override only the steps they display.
     */
    default void signing() {}

    default void fetchingOcsp() {}

    default void deliveringLists() {}

    default void submitting() {}
  }

  /** The submitted term, plus the OCSP lookup and the delivery outcomes. */
  public record Result(
      SignedTerm term, OcspClient.Lookup ocsp, List<RevocationDelivery.Outcome> deliveries) {}

  /** A canister call that may be rejected or unreachable. */
  private interface Call<T> {
    T run();
  }

  private final EnrollmentGateway gateway;
  private final RevocationGateway revocation;
  private final RevocationDelivery.Downloader downloader;
  private final SignerUrl url;
  private final String environment;
  private final String signerVersion;

  /**
   * This starts empty, so message() still formats before the language is known.
   */
  private Map<String, String> translations = Map.of();
  /**
   * This stays null until claim() gets an answer. requireClaimed() guards every use.
   */
  private ClaimedEnrollment claimed;

  EnrollmentSession(
      EnrollmentGateway gateway,
      RevocationGateway revocation,
      RevocationDelivery.Downloader downloader,
      SignerUrl url,
      String environment,
      String signerVersion) {
    this.gateway = gateway;
    this.revocation = revocation;
    this.downloader = downloader;
    this.url = url;
    this.environment = environment;
    this.signerVersion = signerVersion;
  }

  /**
   * Opens the URL, refusing anything but an enrollment one. Nothing is
   * claimed here; that happens in {@link #claim()}.
   */
  public static EnrollmentSession open(
      SignerUrl url, SigningSession.Connection connection, String signerVersion) {
    // The action is checked before any client is built, so other URLs open no connection.
    if (url.action() != SignerUrl.Action.ENROLL) {
      throw new IllegalArgumentException("O endereço não é de credenciamento.");
    }
    Route route = Route.of(url, connection);
    // One identity serves both the enrollment client and the revocation gateway.
    BasicIdentity identity = Route.sessionIdentity();
    EnrollmentRequestClient.Builder builder =
        EnrollmentRequestClient.builder().canisterId(url.canisterId()).identity(identity);
    if (route.localPort() != null) {
      builder.local(route.localPort());
    } else {
      builder.host(Environments.MAINNET_HOST);
    }
    // An explicit proxy wins over the system proxy.
    if (connection.proxy() != null) {
      builder.proxy(connection.proxy());
    } else if (connection.systemProxy()) {
      builder.systemProxy();
    }
    return new EnrollmentSession(
        EnrollmentGateway.of(builder.build()),
        route.revocation(identity, connection),
        RevocationDelivery.http(connection.proxy(), connection.systemProxy()),
        url,
        route.environment(),
        signerVersion);
  }

  public String environment() {
    return environment;
  }

  public SignerUrl url() {
    return url;
  }

  public ClaimedEnrollment claimed() {
    return claimed;
  }

  /**
   * Claims the term and loads the translations for its language. A document
   * that does not confer is cancelled immediately.
   *
   * @throws SigningException whichever refusal the canister answered, or a
   *     document problem (after cancelling the request)
   */
  public ClaimedEnrollment claim() {
    ClaimedEnrollment found;
    try {
      found = gateway.claim(url.requestId(), url.ticket(), signerVersion);
    } catch (ZenclaveValidationException e) {
      // The claim failed, so the document's language is unknown and PT-BR translations are used.
      throw new SigningException(SigningSession.format(safeTranslations(Language.PTBR), e.errors()), e);
    } catch (ZenclaveException e) {
      throw new SigningException("Não foi possível falar com o Zenclave: " + e.getMessage(), e);
    }
    // Translations are loaded and claimed is set before the check. Later messages use the term's
    // language, and cancelQuietly() needs claimed.id().
    translations = safeTranslations(found.language());
    claimed = found;
    List<String> problems = EnrollmentCheck.problems(found, url.canisterId());
    if (!problems.isEmpty()) {
      // The request is cancelled before throwing. A failed cancel is swallowed, so the document
      // problems are still what gets reported.
      cancelQuietly();
      throw new SigningException(
          "O termo que o Zenclave enviou não confere, e o pedido foi cancelado:\n"
              + String.join("\n", problems));
    }
    return claimed;
  }

  /** The term text, past the document header, ready to be shown. */
  public String termText() {
    requireClaimed();
    // The document is parsed again on every call. Nothing is cached.
    return EnrollmentCheck.parse(claimed.document()).text();
  }

  /** The refusal: cancels the request. */
  public void decline() {
    requireClaimed();
    call(
        () -> {
          gateway.cancel(claimed.id());
          return null;
        });
  }

  /**
   * The acceptance: signs the term, fetches OCSP when asked, delivers the
   * revocation lists when a revocation gateway is present, and submits.
   *
   * @param fetchOcsp whether to look up the certificate's OCSP response
   */
  public Result sign(
      SigningKeys.SigningKey key, CadesSigner.AdRbPolicy policy, boolean fetchOcsp, Progress progress) {
    requireClaimed();
    // The policy must be one the canister lists, checked before any signing happens.
    if (!claimed.signaturePolicies().contains(policy.oid())) {
      throw new SigningException(
          "O Zenclave não aceita a política de assinatura " + policy.oid() + ".");
    }
    // An e-CPF certificate is required before the key is used at all.
    if (CertificateCpf.of(key.certificate()).isEmpty()) {
      throw new SigningException(
          "O certificado escolhido não é de pessoa física (e-CPF):"
              + " o credenciamento precisa do CPF do titular.");
    }
    progress.signing();
    // The whole document, header included, is signed as UTF-8. These are the same bytes
    // documentSha256 is computed over.
    byte[] cms =
        CadesSigner.sign(
            claimed.document().getBytes(StandardCharsets.UTF_8),
            key.key(),
            key.provider(),
            key.chain(),
            policy);
    OcspClient.Lookup ocsp = OcspClient.Lookup.skipped();
    if (fetchOcsp) {
      progress.fetchingOcsp();
      ocsp = OcspClient.fetch(key.certificate(), key.issuer());
    }
    List<RevocationDelivery.Outcome> deliveries = List.of();
    // A null revocation gateway means no list delivery on this route.
    if (revocation != null) {
      progress.deliveringLists();
      deliveries = RevocationDelivery.deliver(revocation, key.chain(), downloader);
    }
    progress.submitting();
    // OCSP travels only when the lookup produced a response. Otherwise null is sent.
    String ocspSent = ocsp.sent() ? Base64.getEncoder().encodeToString(ocsp.response()) : null;
    String cmsSent = Base64.getEncoder().encodeToString(cms);
    // Only the submit goes through call(). Failures in signing, OCSP and delivery propagate as
    // their own exceptions.
    SignedTerm term = call(() -> gateway.submit(claimed.id(), cmsSent, ocspSent));
    return new Result(term, ocsp, deliveries);
  }

  /** Translated validation errors, formatted for the operator. */
  public String message(List<ZenclaveValidationException.ValidationError> errors) {
    return SigningSession.format(translations, errors);
  }

  @Override
  public void close() {
    gateway.close();
    // revocation may be null, so it is closed only when present.
    if (revocation != null) {
      revocation.close();
    }
  }

  // --- internals ---

  private void requireClaimed() {
    if (claimed == null) {
      throw new IllegalStateException("claim() antes");
    }
  }

  private Map<String, String> safeTranslations(Language language) {
    try {
      return gateway.translations(language);
    } catch (ZenclaveException e) {
      // A translation failure falls back to an empty map, and messages are still formatted from
      // it.
      return Map.of();
    }
  }

  private void cancelQuietly() {
    try {
      gateway.cancel(claimed.id());
    } catch (ZenclaveException ignored) {
      /* best effort: the document problems are reported either way */
    }
  }

  /**
   * Validation errors become translated messages. Any other Zenclave failure becomes a connection
   * message.
   */
  private <T> T call(Call<T> call) {
    try {
      return call.run();
    } catch (ZenclaveValidationException e) {
      throw new SigningException(message(e.errors()), e);
    } catch (ZenclaveException e) {
      throw new SigningException("Não foi possível falar com o Zenclave: " + e.getMessage(), e);
    }
  }
}
