package io.github.zalsarel.zenclave.signer;

import io.github.zalsarel.zenclave.client.ZenclaveException;
import io.github.zalsarel.zenclave.client.ZenclaveValidationException;
import io.github.zalsarel.zenclave.client.signing.ClaimedRequest;
import io.github.zalsarel.zenclave.client.signing.ItemOutcome;
import io.github.zalsarel.zenclave.client.signing.Language;
import io.github.zalsarel.zenclave.client.signing.SigningDocument;
import io.github.zalsarel.zenclave.client.signing.SigningRequestClient;
import io.github.zalsarel.zenclave.client.signing.SubmittedItem;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.ic4j.agent.identity.BasicIdentity;

/**
 * Uma sessão do assinador do Zenclave para um pedido de assinatura.
 *
 * <p>As partes da assinatura ficam na ordem de uso: {@link #claim} recebe o pedido, {@link
 * #documents} traz as declarações e as confere, {@link #decline} as recusa e {@link #sign} as
 * assina e entrega, marcando o avanço pelo {@link Progress}.
 *
 * <p>É dona do cliente do pedido e do acesso à revogação, e fecha os dois.
 */
public final class SigningSession implements AutoCloseable {

	/** Como a sessão chega à rede: porta local, canister local de revogação e proxy. */
	public record Connection(
			Integer localPort,
			String localRevocationCanister,
			URI proxy,
			boolean systemProxy) {

		/** A ligação direta, sem porta local, sem canister local e sem proxy. */
		public static Connection direct() {
			// Used when neither a local network nor a proxy is involved.
			return new Connection(null, null, null, false);
		}
	}

	/** Marca o avanço do {@link #sign}, para quem chama escrever o andamento. */
	public interface Progress {

		/** Avisa a assinatura da declaração {@code index}, que vai de 0 até {@code total}-1. */
		default void signing(int index, int total, long statementId) {}

		/** Avisa que a consulta OCSP começa. */
		default void fetchingOcsp() {}

		/** Avisa que as listas de revogação começam a ser entregues. */
		default void deliveringLists() {}

		/** Avisa que o lote começa a ser entregue ao Zenclave. */
		default void submitting() {}
	}

	/**
	 * O que a assinatura produziu: o resultado de cada declaração, a consulta OCSP e as entregas das
	 * listas de revogação.
	 */
	public record Result(
			List<ItemOutcome> outcomes,
			OcspClient.Lookup ocsp,
			List<RevocationDelivery.Outcome> deliveries) {

		/** Quantas declarações o Zenclave confirmou como assinadas. */
		public long signedCount() {
			// This counts only items Zenclave reports as signed, not the signatures made locally.
			return outcomes.stream().filter(ItemOutcome::isSigned).count();
		}

		/** Se a resposta de OCSP foi enviada ao Zenclave. */
		public boolean ocspIncluded() {
			return ocsp.sent();
		}
	}

	private interface Call<T> {
		T run();
	}

	private final RequestGateway gateway;

	private final RevocationGateway revocation;

	private final RevocationDelivery.Downloader downloader;

	private final SignerUrl url;

	private final String environment;

	private final String signerVersion;

	/**
	 * Empty until claim(). Until then, messages show raw keys and arguments.
	 */
	private Map<String, String> translations = Map.of();

	/**
	 * claimed is set by claim() and documents by documents(). sign requires both.
	 */
	private ClaimedRequest claimed;
	private List<SigningDocument> documents;

	/**
	 * Without a revocation gateway or downloader, sign delivers no lists.
	 */
	SigningSession(
			RequestGateway gateway, SignerUrl url, String environment, String signerVersion) {
		this(gateway, null, null, url, environment, signerVersion);
	}

	SigningSession(
			RequestGateway gateway,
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
	 * Abre a sessão para a {@code url}, na versão {@code signerVersion}: o cliente do pedido, com uma
	 * identidade comum à sessão, e o acesso à revogação.
	 *
	 * @return a sessão
	 */
	public static SigningSession open(SignerUrl url, Connection connection, String signerVersion) {
		// An unknown canister throws here, before any identity or client is created.
		Route route = Route.of(url, connection);
		// Uma identidade para toda a sessão, usada também no acesso à revogação.
		BasicIdentity identity = Route.sessionIdentity();
		SigningRequestClient.Builder builder =
				SigningRequestClient.builder().canisterId(url.canisterId()).identity(identity);
		if (route.localPort() != null) {
			builder.local(route.localPort());
		} else {
			builder.host(Environments.MAINNET_HOST);
		}
		if (connection.proxy() != null) {
			builder.proxy(connection.proxy());
		} else if (connection.systemProxy()) {
			builder.systemProxy();
		}
		// The revocation gateway may be null. The downloader uses the same proxy settings as the
		// clients.
		return new SigningSession(
				RequestGateway.of(builder.build()),
				route.revocation(identity, connection),
				RevocationDelivery.http(connection.proxy(), connection.systemProxy()),
				url,
				route.environment(),
				signerVersion);
	}

	/** O ambiente da rota escolhida para a sessão. */
	public String environment() {
		return environment;
	}

	/** A URL de onde o pedido veio. */
	public SignerUrl url() {
		return url;
	}

	/** O pedido recebido, ou {@code null} antes de {@link #claim()}. */
	public ClaimedRequest claimed() {
		return claimed;
	}

	/**
	 * Recebe o pedido para assinar e carrega as traduções do idioma dele. Depois disso só se desiste
	 * dele com {@link #decline()}.
	 *
	 * @return o pedido recebido
	 */
	public ClaimedRequest claim() {
		try {
			claimed = gateway.claim(url.requestId(), url.ticket(), signerVersion);
		} catch (ZenclaveValidationException e) {
			// O idioma do pedido ainda não é conhecido, então a recusa sai em português.
			throw new SigningException(message(Language.PTBR, e.errors()), e);
		} catch (ZenclaveException e) {
			throw new SigningException("Não foi possível falar com o Zenclave: " + e.getMessage(), e);
		}
		// A failed translation fetch yields an empty map, not an error.
		translations = safeTranslations(claimed.language());
		return claimed;
	}

	/** O que a assinatura vai assinar, depois de ser conferido. */
	public List<SigningDocument> documents() {
		requireClaimed();
		// If this method throws, documents stays null, and sign refuses to run.
		List<SigningDocument> fetched = call(() -> gateway.documents(claimed.id()));

		List<String> problems = new ArrayList<>();
		for (SigningDocument d : fetched) {
			// All documents are checked and every problem is gathered, so the message lists all of
			// them.
			for (String p : DocumentCheck.problems(d, url.canisterId(), claimed.signingContextCode())) {
				problems.add("Declaração " + d.statementId() + ": " + p);
			}
		}
		// This catches both missing and extra documents.
		if (fetched.size() != claimed.itemCount()) {
			problems.add(
					"O pedido tem " + claimed.itemCount() + " declarações, e vieram " + fetched.size() + ".");
		}
		if (!problems.isEmpty()) {
			// Um pedido com documentos que não conferem é cancelado.
			cancelQuietly();
			throw new SigningException(
					"O que o Zenclave enviou não confere, e o pedido foi cancelado:\n"
							+ String.join("\n", problems));
		}
		// sign works on this snapshot, fixed once the checks pass.
		documents = List.copyOf(fetched);
		return documents;
	}

	/** Recusa o que o Zenclave mandou assinar, cancelando o pedido. */
	public void decline() {
		requireClaimed();
		call(
				() -> {
					gateway.cancel(claimed.id());
					return null;
				});
	}

	/**
	 * Assina cada declaração, busca a resposta OCSP se pedida, entrega as listas de revogação e envia
	 * o lote ao Zenclave.
	 *
	 * <p>A política escolhida tem de estar entre as aceitas pelo pedido, e o certificado tem de ser
	 * do CPF de quem pediu a assinatura; se não for, o pedido é cancelado antes de qualquer
	 * assinatura.
	 *
	 * @param key a chave escolhida pelo usuário
	 * @param policy a política de assinatura escolhida na tela, uma das aceitas pelo pedido
	 * @param fetchOcsp se a resposta OCSP é buscada e enviada
	 * @param progress para onde vai o andamento
	 * @return o que o Zenclave confirmou, com a consulta OCSP e as entregas das listas
	 */
	public Result sign(
			SigningKeys.SigningKey key,
			CadesSigner.AdRbPolicy policy,
			boolean fetchOcsp,
			Progress progress) {
		requireClaimed();
		// Throws NullPointerException with this message when documents() has not succeeded.
		Objects.requireNonNull(documents, "documents() antes de sign()");

		// A rejected policy does not cancel the request, unlike the CPF mismatch below.
		if (!claimed.signaturePolicies().contains(policy.oid())) {
			throw new SigningException(
					"O Zenclave não aceita a política de assinatura " + policy.oid() + ".");
		}

		// A certificate with no CPF is compared as an empty string. On mismatch, nothing has been
		// signed yet.
		String cpf = CertificateCpf.of(key.certificate()).orElse("");
		if (!cpf.equals(claimed.requesterCpf())) {
			cancelQuietly();
			throw new SigningException(
					"O certificado não é do CPF de quem pediu a assinatura, e o pedido foi cancelado.");
		}

		List<SubmittedItem> items = new ArrayList<>();
		for (int i = 0; i < documents.size(); i++) {
			SigningDocument d = documents.get(i);
			// index runs from 0 and is reported before each signature.
			progress.signing(i, documents.size(), d.statementId());
			// The signature is detached, so only the CMS is sent and not the document bytes.
			byte[] cms =
					CadesSigner.sign(
							d.document().getBytes(StandardCharsets.UTF_8),
							key.key(),
							key.provider(),
							key.chain(),
							policy);
			items.add(new SubmittedItem(d.statementId(), Base64.getEncoder().encodeToString(cms)));
		}

		// A OCSP só é buscada quando o usuário pede.
		OcspClient.Lookup ocsp = OcspClient.Lookup.skipped();
		if (fetchOcsp) {
			progress.fetchingOcsp();
			ocsp = OcspClient.fetch(key.certificate(), key.issuer());
		}

		// Sem acesso à revogação, as listas não são entregues.
		List<RevocationDelivery.Outcome> deliveries = List.of();
		if (revocation != null) {
			progress.deliveringLists();
			deliveries = RevocationDelivery.deliver(revocation, key.chain(), downloader);
		}

		progress.submitting();
		// The response is encoded only when the lookup reports it was sent. Otherwise null goes to
		// Zenclave.
		String ocspSent =
				ocsp.sent() ? Base64.getEncoder().encodeToString(ocsp.response()) : null;
		// Submission comes last, after the OCSP lookup and list delivery.
		List<ItemOutcome> outcomes = call(() -> gateway.submit(claimed.id(), items, ocspSent));
		return new Result(outcomes, ocsp, deliveries);
	}

	/** Escreve no idioma do pedido os erros que o Zenclave devolveu. */
	public String message(List<ZenclaveValidationException.ValidationError> errors) {
		return format(translations, errors);
	}

	/**
	 * {0}, {1}… are replaced by the args in order. Without a template, key "x.y" with args
	 * ["a","b"] gives "x.y a b", and with no args trim leaves "x.y". Errors are joined with "; ".
	 */
	static String format(Map<String, String> t, List<ZenclaveValidationException.ValidationError> errors) {
		List<String> out = new ArrayList<>();
		for (ZenclaveValidationException.ValidationError e : errors) {
			String template = t.get(e.key());
			if (template == null) {
				out.add(String.join(" ", e.key(), String.join(" ", e.args())).trim());
				continue;
			}
			String text = template;
			for (int i = 0; i < e.args().size(); i++) {
				// replace swaps every occurrence, so a placeholder may appear more than once.
				text = text.replace("{" + i + "}", e.args().get(i));
			}
			out.add(text);
		}
		return String.join("; ", out);
	}

	/** Traduz uma chave no idioma do pedido; sem tradução, devolve a própria chave. */
	public String translate(String key) {
		return translations.getOrDefault(key, key);
	}

	@Override
	public void close() {
		// Closes the request client. The revocation gateway is closed only when present.
		gateway.close();
		if (revocation != null) {
			revocation.close();
		}
	}

	private void requireClaimed() {
		if (claimed == null) {
			throw new IllegalStateException("claim() antes");
		}
	}

	/**
	 * Used by claim() before the request's translations are loaded.
	 */
	private String message(Language language, List<ZenclaveValidationException.ValidationError> errors) {
		return format(safeTranslations(language), errors);
	}

	private Map<String, String> safeTranslations(Language language) {
		try {
			return gateway.translations(language);
		} catch (ZenclaveException e) {
			return Map.of();
		}
	}

	/**
	 * Cancel errors are dropped so that the caller's SigningException is the one thrown.
	 */
	private void cancelQuietly() {
		try {
			gateway.cancel(claimed.id());
		} catch (ZenclaveException ignored) {
			// Quem chama já lança a sua própria exceção.
		}
	}

	/**
	 * Validation errors are worded in the request's language. Other Zenclave failures get a fixed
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
