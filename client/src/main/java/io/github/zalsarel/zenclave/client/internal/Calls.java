package io.github.zalsarel.zenclave.client.internal;

import io.github.zalsarel.zenclave.client.ZenclaveException;
import io.github.zalsarel.zenclave.client.ZenclaveMaintenanceException;
import io.github.zalsarel.zenclave.client.ZenclaveRejectedException;
import io.github.zalsarel.zenclave.client.ZenclaveValidationException;

import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.apache.hc.client5.http.impl.async.CloseableHttpAsyncClient;
import org.apache.hc.client5.http.impl.async.HttpAsyncClientBuilder;
import org.apache.hc.client5.http.impl.async.HttpAsyncClients;
import org.apache.hc.client5.http.impl.routing.SystemDefaultRoutePlanner;
import org.apache.hc.core5.http.HttpHost;
import org.ic4j.agent.Agent;
import org.ic4j.agent.AgentBuilder;
import org.ic4j.agent.AgentError;
import org.ic4j.agent.QueryBuilder;
import org.ic4j.agent.ReplicaTransport;
import org.ic4j.agent.UpdateBuilder;
import org.ic4j.agent.Waiter;
import org.ic4j.agent.http.ReplicaApacheHttpTransport;
import org.ic4j.agent.identity.Identity;
import org.ic4j.types.Principal;

/**
 * Agent HTTP por canister, compartilhado pelos clientes tipados. Traduz os
 * erros do agent em exceções do Zenclave e desembrulha {@code Result}.
 * Uso interno.
 */
public final class Calls implements AutoCloseable {

    private final Agent agent;
    private final Principal canisterId;
    private final Duration callTimeout;

    public Calls(String host, String canisterId, Identity identity, Duration ingressExpiry,
                 Duration callTimeout, boolean fetchRootKey, CloseableHttpAsyncClient httpClient) {
        // Parsed first, so an invalid id fails before any HTTP client is created.
        this.canisterId = Principal.fromString(canisterId);
        this.callTimeout = callTimeout;
        try {
            // With no client given, the transport builds its own without a proxy.
            ReplicaTransport transport = httpClient == null
                    ? ReplicaApacheHttpTransport.create(host)
                    : ReplicaApacheHttpTransport.create(host, httpClient);
            this.agent = new AgentBuilder().transport(transport).identity(identity)
                    .ingresExpiry(ingressExpiry).build();
            if (fetchRootKey) {
                try {
                    this.agent.fetchRootKey();
                } catch (AgentError e) {
                    this.agent.close(); // o cliente HTTP já foi iniciado
                    throw e;
                }
            }
        } catch (URISyntaxException e) {
            throw new ZenclaveException("Endereço inválido: " + host, e);
        } catch (AgentError e) {
            throw new ZenclaveException("Falha ao iniciar o agent: " + e.getMessage(), e);
        }
    }

    /**
     * Monta o cliente HTTP do agent quando há proxy a aplicar;
     * {@code null} devolve o agent ao cliente padrão (sem proxy).
     */
    public static CloseableHttpAsyncClient httpClient(URI proxy, boolean systemProxy) {
        if (proxy == null && !systemProxy) {
            return null;
        }
        HttpAsyncClientBuilder http = HttpAsyncClients.custom();
        if (proxy != null) {
            // An explicit proxy takes precedence. The system selector is used only when none is
            // given.
            http.setProxy(new HttpHost(proxy.getScheme(), proxy.getHost(), proxy.getPort()));
        } else {
            http.setRoutePlanner(new SystemDefaultRoutePlanner(ProxySelector.getDefault()));
        }
        CloseableHttpAsyncClient client = http.build();
        // Started here, before it is handed to the transport.
        client.start();
        return client;
    }

    /** Executa uma query; com {@code verified}, a resposta é verificada. */
    public Object query(String method, boolean verified, Object... args) {
        // Encoded outside call(), so an unsupported argument surfaces as IllegalArgumentException
        // and is not translated.
        byte[] arg = Candid.encode(args);
        return call(method, () -> {
            if (verified) {
                // O agent busca as chaves da sub-rede dentro do callback da resposta, bloqueando a
                // thread de I/O do cliente HTTP, o que pode travar a query; buscadas antes, aqui,
                // elas já estão no cache do agent quando a resposta chega. Busca-se sempre de novo:
                // o cache do agent vale para o processo inteiro, e uma entrada pode ser de uma
                // réplica anterior.
                agent.fetchSubnetByCanister(canisterId, canisterId);
            }
            QueryBuilder query = QueryBuilder.create(agent, canisterId, method).arg(arg);
            return verified ? query.callWithVerification() : query.call();
        });
    }

    /** Executa um update com callAndWait. */
    public Object update(String method, Object... args) {
        byte[] arg = Candid.encode(args);
        // The waiter counts whole seconds, with a minimum of 1. For example, 500 ms gives 1 and
        // 2.9 s gives 2.
        int timeoutSeconds = (int) Math.max(1, callTimeout.getSeconds());
        return call(method, () -> UpdateBuilder.create(agent, canisterId, method).arg(arg)
                .callAndWait(Waiter.create(timeoutSeconds, 1)));
    }

    @Override
    public void close() {
        agent.close();
    }

    /** Dispara a chamada assíncrona do agent (query ou update). */
    private interface Invocation {
        CompletableFuture<byte[]> start() throws AgentError, InterruptedException, ExecutionException;
    }

    /** Espera a resposta do agent e decodifica o resultado Candid. */
    private Object call(String method, Invocation invocation) {
        try {
            // Waits 5 s longer than callTimeout, so the agent's own waiter can give up first and
            // report its error. For example, 30 s gives 35000 ms.
            byte[] reply = invocation.start().get(callTimeout.toMillis() + 5_000, TimeUnit.MILLISECONDS);
            return Candid.decodeSingle(reply);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
            throw new ZenclaveException("Chamada a " + method + " interrompida.", e);
        } catch (TimeoutException e) {
            throw new ZenclaveException("Chamada a " + method + " excedeu " + callTimeout + ".", e);
        } catch (ExecutionException | AgentError e) {
            throw translate(method, e);
        }
    }

    private static ZenclaveException translate(String method, Throwable error) {
        Throwable cause = error;
        // Unwraps nested ExecutionExceptions so that classification sees the agent's real error.
        while (cause instanceof ExecutionException && cause.getCause() != null) {
            cause = cause.getCause();
        }
        // A null message falls back to toString, so the substring checks below never get null.
        String message = cause.getMessage() == null ? cause.toString() : cause.getMessage();
        if (isReject(message)) {
            return new ZenclaveRejectedException(rejectMessage(message), cause);
        }
        return new ZenclaveException("Falha na chamada a " + method + ": " + message, cause);
    }

    private static boolean isReject(String message) {
        // Plain substring match: any message containing one of these words counts as a reject.
        return message.contains("CanisterError") || message.contains("ic0.trap")
                || message.contains("trapped") || message.contains("reject");
    }

    /**
     * Extrai a mensagem final de um reject, reconhecendo o formato
     * {@code with message: '...'} e o formato {@code trapped explicitly: ...};
     * sem marcador, devolve a mensagem inteira.
     */
    public static String rejectMessage(String message) {
        int at = message.indexOf(TRAP_MARKER);
        if (at >= 0) {
            String rest = message.substring(at + TRAP_MARKER.length());
            // For example, "... with message: 'boom'.\n..." gives boom. Without "'.\n" it cuts at
            // the last quote, and with no quote at all it returns the trimmed rest.
            int end = rest.indexOf("'.\n");
            if (end < 0) {
                end = rest.lastIndexOf('\'');
            }
            return end < 0 ? rest.trim() : rest.substring(0, end);
        }
        at = message.indexOf(LEGACY_TRAP_MARKER);
        if (at >= 0) {
            String rest = message.substring(at + LEGACY_TRAP_MARKER.length());
            int end = rest.indexOf('\n');
            String line = (end < 0 ? rest : rest.substring(0, end)).trim();
            // O ic4j-agent põe a mensagem do reject entre aspas: message: "...".
            boolean quoted = message.contains("message: \"") && line.endsWith("\"");
            return quoted ? line.substring(0, line.length() - 1) : line;
        }
        return message;
    }

    private static final String TRAP_MARKER = "with message: '";
    private static final String LEGACY_TRAP_MARKER = "trapped explicitly: ";

    /**
     * Recupera a carga de um {@code Result}. Em erro, lê a lista de erros em
     * {@code err}; {@code daoMaintenanceMode} vira
     * {@link ZenclaveMaintenanceException}.
     */
    @SuppressWarnings("unchecked")
    public static Object unwrapResult(Object result) {
        Optional<Object> ok = Candid.variantCase(result, "ok");
        if (ok.isPresent()) {
            return ok.get();
        }
        Object err = Candid.variantCase(result, "err")
                .orElseThrow(() -> new IllegalStateException("Result sem ok nem err."));
        // Each error must be text; any other item throws ClassCastException.
        List<ZenclaveValidationException.ValidationError> errors = Candid.vec(err).stream()
                .map(e -> ZenclaveValidationException.ValidationError.parse((String) e))
                .collect(Collectors.toList());
        // Maintenance mode takes precedence over validation errors, even when it appears among
        // several.
        if (errors.stream().anyMatch(e -> e.key().equals("daoMaintenanceMode"))) {
            throw new ZenclaveMaintenanceException();
        }
        throw new ZenclaveValidationException(errors);
    }
}
