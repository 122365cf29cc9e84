/*
 * Resolves pinned knowledge-fragment references through two remote Dubbo services, the shared
 * knowledge directory and per-session attachments, and runs bounded searches. A Reference pins a
 * fragment by id, version, fragment id and a 64-character lowercase hex hash. A reference with a
 * source is read from the session attachments and needs a session id. Each returned fragment must
 * match its reference exactly, and any failure while resolving becomes the same conflict
 * exception.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.datagov.governance.api.WorkbenchKnowledgeDirectory;
import cn.bririro.datagov.governance.api.WorkbenchSessionAttachments;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

import org.apache.dubbo.config.annotation.DubboReference;
import org.springframework.stereotype.Component;

@Component
class AiWorkbenchKnowledgeBridge {
  /**
   * check=false lets the application start without a provider, and retries=0 makes each call a
   * single attempt bounded by the 5-second timeout.
   */
  @DubboReference(version = "1.0.0", check = false, timeout = 5000, retries = 0)
  private WorkbenchKnowledgeDirectory knowledge;
  @DubboReference(version = "1.0.0", check = false, timeout = 5000, retries = 0)
  private WorkbenchSessionAttachments attachments;

  /**
   * A null source means a directory fragment. Only "SESSION_ATTACHMENT" is accepted otherwise, and
   * source is left out of JSON when null.
   */
  record Reference(String id, long version, int fragmentId, String hash,
      @JsonInclude(JsonInclude.Include.NON_NULL) String source) {
    Reference(String id, long version, int fragmentId, String hash) {
      this(id, version, fragmentId, hash, null);
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String source() {
      return source;
    }
  }

  /**
   * The query is checked by AiWorkbenchDomain.text against a 200 limit, and the limit must lie
   * between 1 and 20.
   */
  List<WorkbenchKnowledgeDirectory.Fragment> search(String q, String kind, int limit) {
    AiWorkbenchDomain.text(q, 200, false);
    if (limit < 1 || limit > 20) throw AiProviderDomainException.invalid("知识检索数量无效");
    return knowledge.search(new WorkbenchKnowledgeDirectory.Search(q, kind, limit));
  }

  List<WorkbenchKnowledgeDirectory.Fragment> resolve(List<Reference> refs) {
    return resolveInternal(null, refs);
  }

  /**
   * The session id is passed on only if at least one reference carries a source; otherwise
   * resolution runs with a null session id.
   */
  List<WorkbenchKnowledgeDirectory.Fragment> resolve(String sessionId, List<Reference> refs) {
    return refs == null || refs.stream().noneMatch(r -> r != null && r.source() != null)
        ? resolve(refs)
        : resolveInternal(sessionId, refs);
  }

  private List<WorkbenchKnowledgeDirectory.Fragment> resolveInternal(String sessionId,
      List<Reference> refs) {
    if (refs == null || refs.isEmpty()) return List.of();
    // This check lies outside the try block, so too many references raise the invalid error rather
    // than the conflict.
    if (refs.size() > 10) throw AiProviderDomainException.invalid("一个草稿最多引用10个知识片段");
    List<WorkbenchKnowledgeDirectory.Fragment> result = new ArrayList<>();
    int chars = 0;
    try {
      for (Reference ref : refs) {
        // Rejects negative version or fragment numbers and any hash that is not 64 lowercase hex
        // characters.
        if (ref == null || ref.version() < 0 || ref.fragmentId() < 0
            || ref.hash() == null || !ref.hash().matches("[0-9a-f]{64}")) {
          throw new IllegalArgumentException();
        }
        AiWorkbenchDomain.id(ref.id());
        if (ref.source() != null && (!"SESSION_ATTACHMENT".equals(ref.source()) || sessionId == null)) {
          throw new IllegalArgumentException();
        }
        var fragment = ref.source() == null
            ? knowledge.fragment(ref.id(), ref.version(), ref.fragmentId())
            : attachments.fragment(AiWorkbenchDomain.id(sessionId), ref.id(), ref.version(),
                ref.fragmentId(), ref.hash());
        // The service's answer must echo every identifying field of the reference, have text, and
        // pass AiProviderPolicy.output with a 20000 limit.
        if (fragment == null || !ref.id().equals(fragment.id())
            || ref.version() != fragment.version()
            || ref.fragmentId() != fragment.fragmentId()
            || !ref.hash().equals(fragment.hash())
            || fragment.text() == null
            || AiProviderPolicy.output(fragment.text(), 20000) == null) {
          throw new IllegalArgumentException();
        }
        // The 20000-character cap applies to the total across fragments: three 8000-character
        // fragments fail on the third, at 24000.
        chars += fragment.text().length();
        if (chars > 20000) throw new IllegalArgumentException();
        result.add(fragment);
      }
    } catch (RuntimeException | LinkageError cause) {
      throw AiProviderDomainException.conflict("知识引用已更新、停用、撤权或暂不可用，请重新选择");
    }
    return List.copyOf(result);
  }
}
