/*
 * Carries an HTTP status and a numeric error code next to the message for AI configuration
 * failures. The constructor is private, so instances come only from the three factories, each of
 * which fixes its status and code pair: 400 for invalid input, 403 for a denied caller and 409 for
 * a conflict.
 */
package cn.bririro.datagov.integration.aiassistant;

import org.springframework.http.HttpStatus;

final class AiProviderDomainException extends RuntimeException {

  private final HttpStatus status;
  private final int code;

  private AiProviderDomainException(final HttpStatus status, final int code, final String message) {
    super(message);
    this.status = status;
    this.code = code;
  }

  static AiProviderDomainException invalid(final String message) {
    return new AiProviderDomainException(HttpStatus.BAD_REQUEST, 116101, message);
  }

  static AiProviderDomainException forbidden() {
    return new AiProviderDomainException(HttpStatus.FORBIDDEN, 116103, "无权访问AI辅助配置");
  }

  static AiProviderDomainException conflict(final String message) {
    return new AiProviderDomainException(HttpStatus.CONFLICT, 116109, message);
  }

  HttpStatus status() { return status; }
  int code() { return code; }
}
