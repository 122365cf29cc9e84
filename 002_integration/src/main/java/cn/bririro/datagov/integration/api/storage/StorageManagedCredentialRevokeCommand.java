/*
 * Carries the secretRef of a stored credential to StorageManagedCredentialService.revoke.
 */
package cn.bririro.datagov.integration.api.storage;

import java.io.Serializable;

public record StorageManagedCredentialRevokeCommand(String secretRef) implements Serializable {}
