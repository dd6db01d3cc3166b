/*
 * Limits the enrollment client to the four canister calls an enrollment session makes, plus close,
 * so a session can run against any implementation; of adapts the production client.
 */
package io.github.zalsarel.zenclave.signer;

import io.github.zalsarel.zenclave.client.enrollment.ClaimedEnrollment;
import io.github.zalsarel.zenclave.client.enrollment.EnrollmentRequestClient;
import io.github.zalsarel.zenclave.client.enrollment.SignedTerm;
import io.github.zalsarel.zenclave.client.signing.Language;

import java.util.Map;

/**
 * What {@link EnrollmentSession} needs from the credenciamento canister.
 */
public interface EnrollmentGateway extends AutoCloseable {

  ClaimedEnrollment claim(long requestId, String ticket, String signerVersion);

  SignedTerm submit(long requestId, String cmsBase64, String ocspResponseBase64);

  void cancel(long requestId);

  Map<String, String> translations(Language language);

  /**
   * Redeclared without a throws clause, so callers closing a gateway need not handle the checked
   * Exception of AutoCloseable.close.
   */
  @Override
  void close();

  /** Wraps the client that production sessions run through. */
  static EnrollmentGateway of(EnrollmentRequestClient client) {
    // Each method passes its arguments straight to the client and returns its result; nothing is
    // cached or changed here.
    return new EnrollmentGateway() {
      @Override
      public ClaimedEnrollment claim(long requestId, String ticket, String signerVersion) {
        return client.claim(requestId, ticket, signerVersion);
      }

      @Override
      public SignedTerm submit(long requestId, String cmsBase64, String ocspResponseBase64) {
        return client.submit(requestId, cmsBase64, ocspResponseBase64);
      }

      @Override
      public void cancel(long requestId) {
        client.cancel(requestId);
      }

      @Override
      public Map<String, String> translations(Language language) {
        return client.translations(language);
      }

      @Override
      public void close() {
        client.close();
      }
    };
  }
}
