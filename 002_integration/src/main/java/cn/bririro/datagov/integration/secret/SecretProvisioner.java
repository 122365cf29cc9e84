package cn.bririro.datagov.integration.secret;

/** Stores and revokes managed credential versions. */
public interface SecretProvisioner {

    void provision(SecretRef secretRef, char[] material);

    void revoke(SecretRef secretRef);

    /** Leaves a marker so that a failed revocation is retried. */
    void recordRevocationFailure(SecretRef secretRef);
}
