package io.github.zalsarel.zenclave.local;

import static io.github.zalsarel.zenclave.local.Idl.TEXT;

import io.github.zalsarel.zenclave.client.internal.Candid;

import java.util.Arrays;

/**
 * Stand-in: o dicionário que o canister do Zenclave local devolve em {@code getTranslationsFor}:
 * as suas chaves de erro em inglês e em português, com os argumentos em {0}, {1}, ...
 */
final class Translations {

  /** Chave, texto em inglês, texto em português. */
  private static final String[][] TEXTS = {
    {"daoMaintenanceMode", "Zenclave is under maintenance; try again later.",
        "O Zenclave está em manutenção; tente mais tarde."},
    {"organizationNotFound", "Organization {0} not found.", "A organização {0} não existe."},
    {"signingContextNotFound", "Signing context {0} not found.",
        "O contexto de assinatura {0} não existe."},
    {"externalSystemNotAuthorized", "This external system is not authorized.",
        "Este sistema externo não tem autorização."},
    {"payloadSchemaVersionNotActive", "Payload schema version {0} is not active.",
        "A versão {0} do esquema não está ativa."},
    {"statementNotFound", "Statement {0} not found.", "A declaração {0} não existe."},
    {"statementAlreadyCanceled", "Statement {0} is already canceled.",
        "A declaração {0} já foi cancelada."},
    {"payloadNotJsonObject", "The payload is not a JSON object.",
        "O conteúdo não é um objeto JSON."},
    {"payloadFieldRequired", "Field {0} is required.", "O campo {0} é obrigatório."},
    {"payloadFieldNotText", "Field {0} must be text.", "O campo {0} tem de ser texto."},
    {"payloadFieldInvalidDate", "Field {0} has an invalid date: {1}.",
        "O campo {0} tem uma data inválida: {1}."},
    {"payloadFieldUnknown", "Field {0} is not in the schema.", "O campo {0} não está no esquema."},
    {"requestNotFound", "Request {0} not found.", "O pedido {0} não existe."},
    {"requestTicketInvalid", "The ticket of request {0} is not valid.",
        "O ticket do pedido {0} não confere."},
    {"requestClaimedByOther", "Request {0} was already taken by another signer.",
        "O pedido {0} já foi assumido por outro assinador."},
    {"requestNotClaimedByCaller", "Request {0} was not taken by this signer.",
        "O pedido {0} não foi assumido por este assinador."},
    {"requestClosed", "Request {0} is closed.", "O pedido {0} está encerrado."},
    {"requestExpired", "Request {0} has expired.", "O prazo do pedido {0} venceu."},
    {"statementNotInRequest", "Statement {0} is not in this request.",
        "A declaração {0} não está neste pedido."},
    {"statementNotPending", "Statement {0} is no longer pending.",
        "A declaração {0} não está mais pendente."},
    {"cmsInvalid", "The signature is not a readable CMS.", "A assinatura não é um CMS legível."},
    {"cmsNotDetached", "The signature carries the document; it must be detached.",
        "A assinatura traz o documento dentro; ela tem de ser destacada."},
    {"cmsSignatureInvalid", "The signature does not match the document.",
        "A assinatura não confere com o documento."},
    {"signaturePolicyNotAccepted", "Signature policy {0} is not accepted.",
        "A política de assinatura {0} não é aceita."},
    {"signerCpfMismatch", "The certificate (CPF {0}) is not the requested signer's.",
        "O certificado (CPF {0}) não é de quem devia assinar."},
    {"certificateWithoutCpf", "The certificate carries no CPF (e-CPF required).",
        "O certificado não traz CPF (é preciso um e-CPF)."},
  };

  private Translations() {}

  /** {@code getTranslationsFor(variant { en; ptbr }) -> vec record { text; text }}. */
  static byte[] reply(Object language) {
    int column = Candid.variantName(language, "en", "ptbr").orElse("en").equals("en") ? 1 : 2;
    return Idl.reply(
        Idl.vec(Idl.tupleType(TEXT, TEXT)),
        Arrays.stream(TEXTS).map(t -> Idl.tuple(t[0], t[column])).toArray());
  }
}
