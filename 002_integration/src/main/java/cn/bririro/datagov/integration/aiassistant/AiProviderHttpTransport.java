/*
 * Posts one JSON completion request to an AI provider and returns the status code and a
 * size-capped body. Each call first asks AiProviderNetworkPolicy for the completion URI and a DNS
 * resolver bound to that host. It then builds its own connection manager and client, and closes
 * both when the call ends. A single shared scheduler thread enforces an overall deadline by
 * cancelling the request, and a flag set by that task lets the catch block report the cancellation
 * as a timeout.
 */
package cn.bririro.datagov.integration.aiassistant;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.http.HttpTimeoutException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.DefaultClientTlsStrategy;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.util.Timeout;

final class AiProviderHttpTransport {

  /**
   * One extra byte is read past this cap, so an over-long body shows up as a 65,537-byte array
   * instead of being silently truncated to the limit.
   */
  private static final int MAX_RESPONSE_BYTES = 65_536;
  private static final ScheduledThreadPoolExecutor DEADLINES = deadlines();

  private final AiProviderNetworkPolicy network;

  AiProviderHttpTransport(final AiProviderNetworkPolicy network) {
    this.network = network;
  }

  record Response(int statusCode, byte[] bytes) {
    InputStream body() { return new ByteArrayInputStream(bytes); }
  }

  Response send(final String endpoint, final char[] apiKey, final String payload, final int timeoutSeconds)
      throws IOException, InterruptedException {
    if (Thread.currentThread().isInterrupted()) {
      throw new InterruptedException();
    }
    // completionUri throws AiProviderDomainException for a rejected endpoint, so nothing is sent
    // to a disallowed address.
    final HttpPost request = new HttpPost(network.completionUri(endpoint));
    // The same timeoutSeconds bounds the response wait and the connection lease, and below it
    // bounds connecting and socket reads; the scheduled deadline also caps the whole exchange,
    // because these per-phase timeouts can add up.
    request.setConfig(RequestConfig.custom().setResponseTimeout(Timeout.ofSeconds(timeoutSeconds)).setConnectionRequestTimeout(Timeout.ofSeconds(timeoutSeconds)).build());
    request.setHeader("Authorization", "Bearer " + new String(apiKey));
    request.setEntity(new StringEntity(payload, ContentType.APPLICATION_JSON));
    // Only the deadline task sets this flag, so an IOException caused by its cancel can be told
    // apart from other I/O failures.
    final AtomicBoolean expired = new AtomicBoolean(false);
    final ScheduledFuture<?> deadline = DEADLINES.schedule(() -> { expired.set(true); request.cancel(); }, timeoutSeconds, TimeUnit.SECONDS);
    // A fresh manager per call means no connection is reused across endpoints, and names resolve
    // only through the policy's resolver. With redirects and retries off, only the validated URI
    // is contacted, and only once.
    try (PoolingHttpClientConnectionManager connections = PoolingHttpClientConnectionManagerBuilder.create()
        .setDnsResolver(network.resolver(endpoint))
        .setTlsSocketStrategy(DefaultClientTlsStrategy.createSystemDefault())
        .setDefaultConnectionConfig(ConnectionConfig.custom().setConnectTimeout(Timeout.ofSeconds(timeoutSeconds)).setSocketTimeout(Timeout.ofSeconds(timeoutSeconds)).build())
        .build();
        CloseableHttpClient client = HttpClients.custom()
        .setConnectionManager(connections)
        .disableRedirectHandling()
        .disableAutomaticRetries()
        .disableCookieManagement()
        .disableContentCompression()
        .build()) {
      return client.execute(request, response -> {
        final byte[] bytes;
        // Only a 2xx response with an entity has its body read; any other status returns an empty
        // array together with the real status code.
        if (response.getCode() >= 200 && response.getCode() < 300 && response.getEntity() != null) {
          try (InputStream body = response.getEntity().getContent()) {
            bytes = body.readNBytes(MAX_RESPONSE_BYTES + 1);
            if (bytes.length > MAX_RESPONSE_BYTES) {
              // Cancelling stops the rest of an oversized body from being streamed, but the 65,537
              // bytes already read are still returned, so callers can detect the overflow by
              // length.
              request.cancel();
            }
          }
        } else {
          request.cancel();
          bytes = new byte[0];
        }
        return new Response(response.getCode(), bytes);
      });
    } catch (final IOException exception) {
      if (expired.get() || exception instanceof SocketTimeoutException) {
        throw new HttpTimeoutException("AI_PROVIDER_TIMEOUT");
      }
      throw exception;
    } finally {
      // Runs on success and on failure, so a finished request leaves no pending deadline; because
      // remove-on-cancel is set, the cancelled task also leaves the scheduler queue.
      deadline.cancel(false);
    }
  }

  private static ScheduledThreadPoolExecutor deadlines() {
    ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, task -> {
      Thread thread = new Thread(task, "ai-provider-deadline");
      // Daemon, so the shared scheduler never keeps the JVM alive.
      thread.setDaemon(true);
      return thread;
    });
    executor.setRemoveOnCancelPolicy(true);
    return executor;
  }
}
