/*
 * Turns a user's choice of a workbench object into a pinned reference and later checks that
 * reference or expands it into a field snapshot. A pinned reference holds the type, id, version,
 * content fingerprint, chosen fields and an optional note. Each entry point resolves the logged-in
 * actor first and loads the current snapshot through the originals component. It then validates
 * fields and size limits and finally calls same() to confirm that the actor still holds WB_VIEW.
 * select pins a new reference, verify labels stored references without failing, and resolve fails
 * on any drift. requireAccess only loads each distinct object, and effective merges reference
 * histories.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.common.satoken.utils.LoginHelper;
import cn.bririro.datagov.integration.api.aiassistant.WorkbenchObjectDirectory;
import cn.bririro.system.api.RemoteUserService;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.apache.dubbo.config.annotation.DubboReference;
import org.springframework.stereotype.Service;

import tools.jackson.databind.ObjectMapper;

@Service @RequiredArgsConstructor
class WorkbenchObjectContexts {
    private final WorkbenchOriginalObjects originals;
    private final AiBusinessDraftCatalog catalog;
    private final ObjectMapper json;
    /**
     * The remote user service has no startup check, a 5 second timeout and no retries; any
     * exception it throws inside actor() becomes a forbidden error.
     */
    @DubboReference(check=false,timeout=5000,retries=0) private RemoteUserService users;

    Resolved select(Choice choice){
        // A null choice or unsupported type is rejected before the actor is resolved or any object
        // is loaded.
        if(choice==null||choice.type()==null||!WorkbenchOriginalObjects.supported(choice.type()))throw AiProviderDomainException.invalid("请选择来源对象");
        AiWorkbenchDomain.Actor actor=actor();var source=originals.current(choice.type(),choice.objectId());
        var fields=fields(source,choice.fields());var reason=reason(choice.reason());
        // The fingerprint that originals computes from the snapshot becomes the reference hash,
        // which verify and resolve later compare to detect content changes.
        var ref=new Reference(source.type(),source.objectId(),source.version(),originals.fingerprint(source),fields,reason);
        // same() runs after the snapshot is built, so a login change or revoked access during the
        // work discards the result.
        var result=resolved(source,ref);same(actor);return result;
    }
    /**
     * Unlike resolve, a null list throws here through valid(), which also caps the count at six
     * and checks every reference's format.
     */
    List<Verification> verify(List<Reference> references){valid(references);var actor=actor();var result=new ArrayList<Verification>();
        // The current reference keeps the stored fields and note but takes the live version and
        // fingerprint; a field removed from the object makes fields() throw, which is caught
        // below.
        for(var ref:references){try{var source=originals.current(ref.type(),ref.objectId());var current=resolved(source,new Reference(source.type(),source.objectId(),source.version(),originals.fingerprint(source),fields(source,ref.fields()),reason(ref.reason())));
            // CURRENT needs both version and hash to match; for example, the same version 3 with a
            // different fingerprint is reported as STALE.
            boolean same=ref.version()==source.version()&&ref.hash().equals(current.reference().hash());result.add(new Verification(ref,same?"CURRENT":"STALE",current));
        }catch(RuntimeException e){result.add(new Verification(ref,"UNAVAILABLE",null));}}
        same(actor);return List.copyOf(result);
    }
    /**
     * A null or empty list returns at once without checking the actor.
     */
    List<Resolved> resolve(List<Reference> references){if(references==null||references.isEmpty())return List.of();valid(references);var actor=actor();var result=new ArrayList<Resolved>();
        // A single changed object aborts the whole batch with a conflict; fields and note are
        // re-checked against the live snapshot only for their exceptions.
        for(var ref:references){var source=originals.current(ref.type(),ref.objectId());if(ref.version()!=source.version()||!ref.hash().equals(originals.fingerprint(source)))throw AiProviderDomainException.conflict("来源对象已变化，请在上下文栏重新绑定当前版本");fields(source,ref.fields());reason(ref.reason());result.add(resolved(source,ref));}
        // The cap applies to the serialized list of all entries together, so six references of
        // about 4000 characters each exceed 20000 even though each passes alone.
        if(json.writeValueAsString(result).length()>20000)throw AiProviderDomainException.invalid("来源上下文超过20000字，请减少对象或字段");same(actor);return List.copyOf(result);
    }
    /**
     * Duplicates keyed by type and id are loaded once, but every entry is still format-checked;
     * unlike valid(), no six-reference cap applies here.
     */
    void requireAccess(List<Reference> references){if(references==null||references.isEmpty())return;var actor=actor();var seen=new HashSet<String>();for(var ref:references){validate(ref);if(seen.add(ref.type()+":"+ref.objectId()))originals.current(ref.type(),ref.objectId());}same(actor);}

    // Later references replace earlier ones for the same type and object
    static List<Reference> effective(List<Reference> history,List<Reference> added){var values=new LinkedHashMap<String,Reference>();
        // History is applied before added, so a newer reference overwrites the value but keeps its
        // first position: history [A v1, B] plus added [A v2] gives [A v2, B].
        for(var refs:List.of(history,added)){for(var ref:refs){validate(ref);values.put(ref.type()+":"+ref.objectId(),ref);}}return List.copyOf(values.values());}

    /**
     * Content follows the reference's field order, and a field absent from the snapshot maps to
     * null.
     */
    private Resolved resolved(WorkbenchObjectDirectory.Snapshot source,Reference ref){var content=new LinkedHashMap<String,Object>();for(var field:ref.fields())content.put(field,source.content().get(field));
        // A null result from the output policy counts as rejection; the payload limit is 12000,
        // and the note is checked at 300 only when non-empty.
        var payload=json.writeValueAsString(content);var note=reason(ref.reason());if(AiProviderPolicy.output(payload,12000)==null||(!note.isEmpty()&&AiProviderPolicy.output(note,300)==null))throw AiProviderDomainException.invalid("选定字段超限或包含敏感连接信息，请缩小选择");
        // updatedAt stays null, the path is the catalog route for the type, and availableFields
        // lists every current key so a caller can pick others.
        return new Resolved(ref,source.name(),source.status(),catalog.require(source.type()).route(),null,Instant.now(),List.copyOf(source.content().keySet()),Collections.unmodifiableMap(content));}
    // Without an explicit selection, take up to 20 fields whose values are short and pass the output policy
    private List<String> fields(WorkbenchObjectDirectory.Snapshot source,List<String> requested){var values=requested==null?source.content().keySet().stream().filter(key->{var value=json.writeValueAsString(source.content().get(key));return value.length()<=1000&&AiProviderPolicy.output(value,1000)!=null;}).limit(20).toList():requested;
        // Field rules: one to twenty unique, non-blank names of at most 64 characters that exist
        // in the current content; a default pass that finds no qualifying field also fails here.
        if(values.isEmpty()||values.size()>20||new HashSet<>(values).size()!=values.size()||values.stream().anyMatch(v->v==null||v.isBlank()||v.length()>64||!source.content().containsKey(v)))throw AiProviderDomainException.invalid("请选择1至20个当前对象字段");return List.copyOf(values);}
    /**
     * A null note is treated as empty before the shared 300-character text rule.
     */
    private static String reason(String reason){return AiWorkbenchDomain.text(reason==null?"":reason,300,true);}
    /**
     * The hash must be exactly 64 lowercase hex characters and the version non-negative; unlike
     * fields(), this does not check field presence in any snapshot.
     */
    private static void validate(Reference r){if(r==null||r.type()==null||!WorkbenchOriginalObjects.supported(r.type())||r.objectId()==null||r.objectId().isBlank()||r.objectId().length()>64||r.version()<0||r.hash()==null||!r.hash().matches("[0-9a-f]{64}")||r.fields()==null||r.fields().isEmpty()||r.fields().size()>20||new HashSet<>(r.fields()).size()!=r.fields().size()||r.fields().stream().anyMatch(field->field==null||field.isBlank()||field.length()>64))throw AiProviderDomainException.invalid("对象引用格式无效");reason(r.reason());}
    private static void valid(List<Reference> refs){if(refs==null||refs.size()>6)throw AiProviderDomainException.invalid("最多选择6个正式对象上下文");refs.forEach(WorkbenchObjectContexts::validate);}
    /**
     * Both ids must be positive, and the WB_VIEW resolution must be trusted at the current
     * instant; remote failures are swallowed and end in forbidden.
     */
    private AiWorkbenchDomain.Actor actor(){var user=LoginHelper.getUserId();var dept=LoginHelper.getDeptId();if(user==null||dept==null||user<=0||dept<=0)throw AiProviderDomainException.forbidden();try{if(AiWorkbenchAuthorization.trusted(users.resolveAssetActor(user,dept,"WB_VIEW"),user,dept,"WB_VIEW",Instant.now()))return new AiWorkbenchDomain.Actor(user,dept);}catch(RuntimeException ignored){}throw AiProviderDomainException.forbidden();}
    // Re-checks the actor after the work so a changed login or revoked access is rejected
    private void same(AiWorkbenchDomain.Actor before){if(!before.equals(actor()))throw AiProviderDomainException.forbidden();}
    /**
     * Choice is the incoming selection; Reference is the pinned form that verify, resolve and
     * effective work on.
     */
    record Choice(String type,String objectId,List<String> fields,String reason){} record Reference(String type,String objectId,long version,String hash,List<String> fields,String reason){}
    /**
     * Verification state is CURRENT, STALE or UNAVAILABLE, and current is null only for
     * UNAVAILABLE.
     */
    record Resolved(Reference reference,String name,String status,String path,String updatedAt,Instant checkedAt,List<String> availableFields,Map<String,Object> content){} record Verification(Reference reference,String state,Resolved current){}
}
