package cn.bririro.datagov.integration.api.storage;

import java.io.Serializable;

/** The opaque managed reference of a stored credential. */
public record StorageManagedCredentialReference(String secretRef) implements Serializable {}
