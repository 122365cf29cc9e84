package cn.bririro.datagov.integration.secret;

import java.util.Arrays;

/** Resolved secret characters; callers take copies and close the material to zero it. */
public record SecretMaterial(char[] value) implements AutoCloseable {

    public char[] copy() { return value.clone(); }

    @Override
    public void close() { Arrays.fill(value, '\0'); }

    @Override
    public String toString() { return "SecretMaterial[redacted]"; }
}
