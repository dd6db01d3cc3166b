package io.github.zalsarel.zenclave.signer;

import io.github.zalsarel.zenclave.client.signing.ClaimedRequest;
import io.github.zalsarel.zenclave.client.signing.ItemOutcome;
import io.github.zalsarel.zenclave.client.signing.Language;
import io.github.zalsarel.zenclave.client.signing.SigningDocument;
import io.github.zalsarel.zenclave.client.signing.SigningRequestClient;
import io.github.zalsarel.zenclave.client.signing.SubmittedItem;

import java.util.List;
import java.util.Map;

/**
 * As operações de pedido de assinatura, atrás de uma interface para os testes não precisarem da
 * rede.
 */
public interface RequestGateway extends AutoCloseable {

  /** Assume o pedido, apresentando o ticket e a versão do assinador. */
  ClaimedRequest claim(long requestId, String ticket, String signerVersion);

  /** Os documentos a assinar do pedido. */
  List<SigningDocument> documents(long requestId);

  /** Entrega as assinaturas, com a resposta OCSP em Base64 quando houver. */
  List<ItemOutcome> submit(long requestId, List<SubmittedItem> items, String ocspBase64);

  /** Não vai assinar: cancela o pedido. */
  void cancel(long requestId);

  /** As traduções para a língua pedida. */
  Map<String, String> translations(Language language);

  /**
   * Redeclared without throws Exception, so try-with-resources over a gateway needs no catch for
   * it.
   */
  @Override
  void close();

  /**
   * Each method hands its arguments to the client unchanged. Closing the gateway closes the
   * client, so the gateway owns the client from this call on.
   */
  static RequestGateway of(SigningRequestClient client) {
    return new RequestGateway() {
      @Override public ClaimedRequest claim(long requestId, String ticket, String signerVersion) {
        return client.claim(requestId, ticket, signerVersion);
      }

      @Override public List<SigningDocument> documents(long requestId) {
        return client.documents(requestId);
      }

      // The OCSP text goes through exactly as given.
      @Override public List<ItemOutcome> submit(long requestId, List<SubmittedItem> items, String ocspBase64) {
        return client.submit(requestId, items, ocspBase64);
      }

      @Override public void cancel(long requestId) {
        client.cancel(requestId);
      }

      @Override public Map<String, String> translations(Language language) {
        return client.translations(language);
      }

      @Override public void close() {
        client.close();
      }
    };
  }

}
