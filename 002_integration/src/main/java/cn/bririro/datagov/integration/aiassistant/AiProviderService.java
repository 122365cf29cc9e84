package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.common.mybatis.utils.IdGeneratorUtil;
import cn.bririro.datagov.governance.api.dataprofile.ProfileEvidenceDirectory;
import cn.bririro.datagov.integration.api.aiassistant.AiProviderApi;
import cn.bririro.datagov.integration.secret.SecretProvisioner;
import cn.bririro.datagov.integration.secret.SecretRef;

import java.util.Arrays;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.apache.dubbo.config.annotation.DubboService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;

@Service
@DubboService(
    interfaceClass = AiProviderApi.class,
    timeout = 65_000,
    retries = 0
)
@RequiredArgsConstructor
public class AiProviderService implements AiProviderApi {
    private final AiProviderRepository repository;
    private final SecretProvisioner provisioner;
    private final AiProviderSecretReferenceFactory references;
    private final OpenAiCompatibleClient client;
    private final TransactionTemplate transactions;
    private final AiProviderNetworkPolicy network;
    @Autowired
    private ProfileQualityEvidence profileEvidence;

    @Override
    public ProviderView current(long actorId) {
        requireActor(actorId);
        return repository.current().map(AiProviderService::view)
                .orElseGet(AiProviderService::disabled);
    }

    @Override
    public ProviderView save(long actorId, ProviderCommand raw) {
        requireActor(actorId);
        ProviderCommand normalized = null;
        try {
            normalized = AiProviderPolicy.normalize(raw, network);
            return saveNormalized(actorId, normalized);
        } finally {
            if (normalized != null) {
                normalized.close();
            }
            if (raw != null) {
                raw.close();
            }
        }
    }

    private ProviderView saveNormalized(long actorId, ProviderCommand normalized) {
        char[] key = normalized.apiKey();
        boolean replacement = key != null && key.length > 0;
        boolean revocation = normalized.revokeApiKey();
        AiProviderRecord existing = repository.current().orElse(null);
        SecretRef pending = replacement ? references.next() : null;
        boolean staged = false;
        boolean persisted = false;
        try {
            if (existing != null && existing.secretRef() != null && !replacement
                    && !revocation && (!existing.providerType().equals(normalized.providerType())
                    || !AiProviderNetworkPolicy.canonical(existing.endpoint()).equals(
                    AiProviderNetworkPolicy.canonical(normalized.endpoint())))) {
                throw AiProviderDomainException.invalid(
                        "切换模型服务地址时必须配置新API Key或撤销原密钥");
            }
            if (normalized.enabled() && "OPENAI_COMPATIBLE".equals(normalized.providerType())
                    && !replacement && !revocation && (existing == null
                    || existing.secretRef() == null)) {
                throw AiProviderDomainException.invalid("AI_PROVIDER_SECRET_REQUIRED");
            }
            if (normalized.enabled() && "OPENAI_COMPATIBLE".equals(normalized.providerType())
                    && revocation) {
                throw AiProviderDomainException.invalid("AI_PROVIDER_SECRET_REQUIRED");
            }
            if (replacement) {
                provisioner.provision(pending, key);
                staged = true;
            }
            SecretRef effective = revocation ? null
                    : replacement ? pending : existing == null || existing.secretRef() == null
                    ? null : new SecretRef(existing.secretRef());
            long id = existing == null ? IdGeneratorUtil.nextLongId() : existing.providerId();
            AiProviderRecord saved = transactions.execute(status -> repository.save(
                    actorId, normalized, effective, id));
            if (saved == null) {
                throw new IllegalStateException("AI provider transaction returned no result");
            }
            persisted = true;
            if ((replacement || revocation) && existing != null
                    && existing.secretRef() != null) {
                revokeAfterCommit(new SecretRef(existing.secretRef()));
            }
            return view(saved);
        } catch (RuntimeException exception) {
            if (staged && !persisted) {
                safeRevoke(pending);
            }
            throw exception;
        } finally {
            if (key != null) {
                Arrays.fill(key, '\u0000');
            }
        }
    }

    @Override
    public VerifyView verify(long actorId) {
        requireActor(actorId);
        AiProviderRecord provider = repository.current().orElse(null);
        if (provider == null || !provider.enabled()) {
            return new VerifyView(false, false, "AI_DISABLED", "AI辅助已关闭");
        }
        if (!"OPENAI_COMPATIBLE".equals(provider.providerType())) {
            return new VerifyView(true, false, "AI_PROVIDER_UNSUPPORTED",
                    "模型提供方不受支持");
        }
        if (provider.secretRef() == null) {
            return new VerifyView(true, false, "AI_SECRET_MISSING", "未配置受管API Key");
        }
        SuggestionResponse response = client.complete(actorId, provider,
                new CompletionRequest("verify", "provider-verify", "只返回JSON对象",
                        "连接验证", "无业务数据", 128));
        return new VerifyView(true, "DRAFT".equals(response.status()),
                response.code(), "DRAFT".equals(response.status())
                ? "模型连接验证成功" : response.summary());
    }

    @Override
    public SuggestionResponse complete(long actorId, CompletionRequest rawRequest) {
        requireActor(actorId);
        CompletionRequest request = AiProviderPolicy.request(rawRequest);
        AiProviderRecord provider = repository.current().orElse(null);
        if (provider == null || !provider.enabled()) {
            return new SuggestionResponse(request.requestId(), "DISABLED",
                    "AI_DISABLED", null, "AI辅助已关闭",
                    provider == null ? null : provider.model(), "none");
        }
        if (!"OPENAI_COMPATIBLE".equals(provider.providerType())) {
            return new SuggestionResponse(request.requestId(), "FAILED",
                    "AI_PROVIDER_UNSUPPORTED", null, "模型提供方不受支持",
                    provider.model(), "none");
        }
        if (provider.secretRef() == null) {
            return new SuggestionResponse(request.requestId(), "NOT_RUN",
                    "AI_SECRET_MISSING", null, "未配置受管API Key", provider.model(),
                    "none");
        }
        return client.complete(actorId, provider, request);
    }

    public QualityRuleDraftResponse completeQualityRuleDraft(long actorId,
            QualityRuleDraftRequest rawRequest) {
        requireActor(actorId);
        QualityRuleDraftRequest request = AiProviderPolicy.qualityRuleRequest(rawRequest);
        AiProviderRecord provider = repository.current().orElse(null);
        if (provider == null || !provider.enabled()) {
            return qualityUnavailable(request, provider, "DISABLED", "AI_DISABLED");
        }
        if (!"OPENAI_COMPATIBLE".equals(provider.providerType())) {
            return qualityUnavailable(request, provider, "FAILED",
                    "AI_PROVIDER_UNSUPPORTED");
        }
        if (provider.secretRef() == null) {
            return qualityUnavailable(request, provider, "NOT_RUN", "AI_SECRET_MISSING");
        }
        if (request.profileEvidence() == null) {
            return client.completeQualityRuleDraft(actorId, provider, request);
        }
        ProfileEvidenceDirectory.Context expected =
                profileEvidence.require(actorId, request);
        QualityRuleDraftResponse response = client.completeQualityRuleDraft(
                actorId, provider, request, expected);
        if (!expected.equals(profileEvidence.require(actorId, request))
                || !provider.equals(repository.current().orElse(null))) {
            return qualityUnavailable(request, provider, "FAILED",
                    "PROFILE_EVIDENCE_CHANGED");
        }
        return response;
    }

    public MetadataEnrichmentDraftResponse completeMetadataEnrichmentDraft(
            long actorId, MetadataEnrichmentDraftRequest rawRequest) {
        requireActor(actorId);
        MetadataEnrichmentDraftRequest request =
                AiProviderPolicy.metadataRequest(rawRequest);
        AiProviderRecord provider = repository.current().orElse(null);
        if (provider == null || !provider.enabled()) {
            return metadataUnavailable(request, provider, "DISABLED", "AI_DISABLED");
        }
        if (!"OPENAI_COMPATIBLE".equals(provider.providerType())) {
            return metadataUnavailable(request, provider, "FAILED",
                    "AI_PROVIDER_UNSUPPORTED");
        }
        if (provider.secretRef() == null) {
            return metadataUnavailable(request, provider, "NOT_RUN", "AI_SECRET_MISSING");
        }
        return client.completeMetadataEnrichmentDraft(actorId, provider, request);
    }

    public StandardMatchDraftResponse completeStandardMatchDraft(
            long actorId, StandardMatchDraftRequest rawRequest) {
        requireActor(actorId);
        StandardMatchDraftRequest request =
                AiProviderPolicy.standardMatchRequest(rawRequest);
        AiProviderRecord provider = repository.current().orElse(null);
        if (provider == null || !provider.enabled()) {
            return standardMatchUnavailable(request, provider, "DISABLED", "AI_DISABLED");
        }
        if (!"OPENAI_COMPATIBLE".equals(provider.providerType())) {
            return standardMatchUnavailable(request, provider, "FAILED",
                    "AI_PROVIDER_UNSUPPORTED");
        }
        if (provider.secretRef() == null) {
            return standardMatchUnavailable(request, provider, "NOT_RUN",
                    "AI_SECRET_MISSING");
        }
        return client.completeStandardMatchDraft(actorId, provider, request);
    }

    public FailureDiagnosisDraftResponse completeFailureDiagnosisDraft(
            long actorId, FailureDiagnosisDraftRequest rawRequest) {
        requireActor(actorId);
        FailureDiagnosisDraftRequest request = AiProviderPolicy.failureDiagnosisRequest(rawRequest);
        AiProviderRecord provider = repository.current().orElse(null);
        if (provider == null || !provider.enabled()) {
            return failureDiagnosisUnavailable(request, provider, "DISABLED", "AI_DISABLED");
        }
        if (!"OPENAI_COMPATIBLE".equals(provider.providerType())) {
            return failureDiagnosisUnavailable(request, provider, "FAILED",
                    "AI_PROVIDER_UNSUPPORTED");
        }
        if (provider.secretRef() == null) {
            return failureDiagnosisUnavailable(request, provider, "NOT_RUN",
                    "AI_SECRET_MISSING");
        }
        return client.completeFailureDiagnosisDraft(actorId, provider, request);
    }

    private void safeRevoke(SecretRef reference) {
        try {
            provisioner.revoke(reference);
        } catch (RuntimeException ignored) {
            // The persistence failure remains the deterministic caller result.
        }
    }

    private void revokeAfterCommit(SecretRef reference) {
        try {
            provisioner.revoke(reference);
        } catch (RuntimeException ignored) {
            try {
                provisioner.recordRevocationFailure(reference);
            } catch (RuntimeException exception) {
                // The current configuration is already durable.
            }
        }
    }

    private static ProviderView view(AiProviderRecord value) {
        return new ProviderView(value.enabled(), value.secretRef() != null,
                value.providerType(), value.model(), value.endpoint(),
                value.secretFingerprint(), value.timeoutSeconds(), value.status(),
                value.version());
    }

    private static ProviderView disabled() {
        return new ProviderView(false, false, "OPENAI_COMPATIBLE", "", "", null, 20,
                "DISABLED", 0L);
    }

    private static MetadataEnrichmentDraftResponse metadataUnavailable(
            MetadataEnrichmentDraftRequest request, AiProviderRecord provider,
            String status, String reason) {
        return new MetadataEnrichmentDraftResponse(request.requestId(), status, reason,
                request.kind(), null, null, List.of(), null, null, List.of(), List.of(),
                null, provider == null ? null : provider.model(), "none");
    }

    private static QualityRuleDraftResponse qualityUnavailable(
            QualityRuleDraftRequest request, AiProviderRecord provider, String status,
            String reason) {
        return new QualityRuleDraftResponse(request.requestId(), status, reason, null,
                null, null, null, null, null, null, null, null, null, null,
                provider == null ? null : provider.model(), "none");
    }

    private static StandardMatchDraftResponse standardMatchUnavailable(
            StandardMatchDraftRequest request, AiProviderRecord provider, String status,
            String reason) {
        return new StandardMatchDraftResponse(request.requestId(), status, reason,
                request.targetType(), List.of(), provider == null ? null : provider.model(),
                "none");
    }

    private static FailureDiagnosisDraftResponse failureDiagnosisUnavailable(
            FailureDiagnosisDraftRequest request, AiProviderRecord provider, String status,
            String reason) {
        return new FailureDiagnosisDraftResponse(request.requestId(), status, reason,
                List.of(), List.of(), List.of(), List.of(),
                provider == null ? null : provider.model(), "none");
    }

    private static void requireActor(long actorId) {
        if (actorId <= 0L) {
            throw AiProviderDomainException.forbidden();
        }
    }
}
