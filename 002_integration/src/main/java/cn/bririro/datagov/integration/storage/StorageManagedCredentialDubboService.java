package cn.bririro.datagov.integration.storage;

import cn.bririro.datagov.integration.api.storage.StorageCredentialFingerprintCommand;
import cn.bririro.datagov.integration.api.storage.StorageManagedCredentialCommand;
import cn.bririro.datagov.integration.api.storage.StorageManagedCredentialReference;
import cn.bririro.datagov.integration.api.storage.StorageManagedCredentialRevokeCommand;
import cn.bririro.datagov.integration.api.storage.StorageManagedCredentialService;
import cn.bririro.datagov.integration.api.storage.StorageMaterializationCredentialFingerprintCommand;
import cn.bririro.datagov.integration.secret.ManagedCredentialProperties;
import cn.bririro.datagov.integration.secret.ManagedCredentialReferenceFactory;
import cn.bririro.datagov.integration.secret.SecretProvisioner;
import cn.bririro.datagov.integration.secret.SecretRef;

import java.util.Arrays;

import org.apache.dubbo.config.annotation.DubboService;
import org.springframework.beans.factory.annotation.Autowired;

@DubboService(
        version = "1.1.0",
        group = "aixun-datagov-storage-credential",
        interfaceClass = StorageManagedCredentialService.class,
        timeout = 5000,
        retries = 0,
        register = false)
// 通过 referenceFactory 生成 SecretRef 并经 provisioner 写入，只在写入成功后返回不透明 ref；吊销失败时返回 pending 状态。
public final class StorageManagedCredentialDubboService implements StorageManagedCredentialService {
    private static final int MAX_PASSWORD_LENGTH = 4096;

    private final ManagedCredentialReferenceFactory referenceFactory;
    private final SecretProvisioner provisioner;
    private final boolean allowLocalHttp;
    @Autowired
    private StorageCredentialRequestFingerprint requestFingerprint;

    @Override
    public String fingerprint(StorageCredentialFingerprintCommand command) {
        if (requestFingerprint == null) throw new IllegalStateException("Query credential fingerprint unavailable");
        return requestFingerprint.fingerprint(command);
    }

    @Override
    public String fingerprintMaterialization(
            StorageMaterializationCredentialFingerprintCommand command) {
        if (requestFingerprint == null) {
            throw new IllegalStateException("Materialization credential fingerprint unavailable");
        }
        return requestFingerprint.fingerprint(command);
    }

    @Autowired
    public StorageManagedCredentialDubboService(
            ManagedCredentialReferenceFactory referenceFactory,
            SecretProvisioner provisioner,
            ManagedCredentialProperties properties) {
        this.referenceFactory = referenceFactory;
        this.provisioner = provisioner;
        this.allowLocalHttp = properties.isLocalNonProduction()
                && properties.isAllowInsecureLocalHttp();
    }

    StorageManagedCredentialDubboService(
            ManagedCredentialReferenceFactory referenceFactory,
            SecretProvisioner provisioner,
            boolean allowLocalHttp) {
        this.referenceFactory = referenceFactory;
        this.provisioner = provisioner;
        this.allowLocalHttp = allowLocalHttp;
    }

    StorageManagedCredentialDubboService(
            ManagedCredentialReferenceFactory referenceFactory,
            SecretProvisioner provisioner) {
        this(referenceFactory, provisioner, true);
    }

    @Override
    public StorageManagedCredentialReference provision(StorageManagedCredentialCommand command) {
        char[] password = command == null ? null : command.password();
        try {
            if (password == null
                    || password.length == 0
                    || password.length > MAX_PASSWORD_LENGTH) {
                throw new IllegalArgumentException("Storage credential material is invalid");
            }
            if (blank(password)) {
                throw new IllegalArgumentException("Storage credential material is invalid");
            }
            if (!command.secureTransport() && !allowLocalHttp) {
                throw new IllegalArgumentException("Storage credential transport is invalid");
            }
            SecretRef secretRef = referenceFactory.next();
            provisioner.provision(secretRef, password);
            return new StorageManagedCredentialReference(secretRef.value());
        } finally {
            if (password != null) {
                Arrays.fill(password, '\u0000');
            }
            if (command != null) {
                command.close();
            }
        }
    }

    @Override
    public void revoke(StorageManagedCredentialRevokeCommand command) {
        if (command == null) {
            throw new IllegalArgumentException("Storage credential reference is invalid");
        }
        SecretRef secretRef;
        try {
            secretRef = new SecretRef(command.secretRef());
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException("Storage credential reference is invalid");
        }
        try {
            provisioner.revoke(secretRef);
        } catch (RuntimeException exception) {
            try {
                provisioner.recordRevocationFailure(secretRef);
            } catch (RuntimeException ignored) {
                // Best effort; the caller still receives the pending status below.
            }
            throw new IllegalStateException("Storage credential revocation is pending");
        }
    }

    private static boolean blank(char[] value) {
        for (char character : value) {
            if (!Character.isWhitespace(character)) {
                return false;
            }
        }
        return true;
    }
}
