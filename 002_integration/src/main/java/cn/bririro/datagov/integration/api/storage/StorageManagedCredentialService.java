package cn.bririro.datagov.integration.api.storage;

/** Managed storage-resource credentials: stored as managed secret files, revoked, and request fingerprints. */
public interface StorageManagedCredentialService {

    StorageManagedCredentialReference provision(StorageManagedCredentialCommand command);

    void revoke(StorageManagedCredentialRevokeCommand command);

    String fingerprint(StorageCredentialFingerprintCommand command);

    String fingerprintMaterialization(StorageMaterializationCredentialFingerprintCommand command);
}
