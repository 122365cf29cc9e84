package cn.bririro.datagov.integration.secret;

/** A secret could not be resolved, stored or revoked; the code is safe to report, the message names no secret. */
public class SecretResolutionException extends RuntimeException {

    private final String code;

    public SecretResolutionException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String code() { return code; }
}
