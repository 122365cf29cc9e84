package cn.bririro.datagov.integration.secret;

/** Resolves the references of one backend. */
public interface SecretResolver {

    boolean supports(SecretRef secretRef);

    SecretMaterial resolve(SecretRef secretRef, SecretResolveContext context);
}
