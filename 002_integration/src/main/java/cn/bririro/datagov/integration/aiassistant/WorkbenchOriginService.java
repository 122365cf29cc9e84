/*
 * Serves origin lookups by first checking the type against the catalog and the object id format.
 * It then checks the WB_VIEW and WORKBENCH_ORIGIN_ purposes before and after the query. It
 * collects rows from the repository for each related type, merges them newest first and keeps 100.
 * Related types group the variants of one object family, so a lookup by any member covers them
 * all.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.system.api.RemoteUserService;

import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.apache.dubbo.config.annotation.DubboReference;
import org.springframework.stereotype.Service;

@Service @RequiredArgsConstructor
class WorkbenchOriginService {
    private final AiBusinessDraftCatalog catalog; private final WorkbenchOriginRepository repository;
    /**
     * Failures of this remote service surface as forbidden through check().
     */
    @DubboReference(check=false,timeout=5000,retries=0) private RemoteUserService users;
    List<WorkbenchOriginRepository.Origin> find(AiWorkbenchDomain.Actor actor,String type,String objectId){
        // SQL is exempt from the catalog lookup; every other type must be known to the catalog,
        // and the id format is validated before any permission call.
        if(!"SQL".equals(type))catalog.require(type); validateObjectId(type,objectId); check(actor,"WB_VIEW"); check(actor,"WORKBENCH_ORIGIN_"+type);
        // Each repository call is already capped at 100, so merging several types can exceed that
        // and is sorted by linkedAt text and re-limited.
        var result=relatedTypes(type).stream().flatMap(item->repository.find(actor,item,objectId).stream()).sorted(Comparator.comparing(WorkbenchOriginRepository.Origin::linkedAt).reversed()).limit(100).toList();
        // Permissions are checked again after the lookup
        check(actor,"WORKBENCH_ORIGIN_"+type);check(actor,"WB_VIEW");return result;
    }

    /**
     * For example, DATASET_SCHEMA expands to all three dataset types, while an unlisted type maps
     * only to itself.
     */
    static List<String> relatedTypes(String type){
        if(WorkbenchReceiptVersions.NATIVE_TYPES.contains(type))return List.of("METADATA_BUSINESS","METADATA_MANAGEMENT");
        if(List.of("DATASET","DATASET_SCHEMA","DATASET_PUBLISH").contains(type))return List.of("DATASET","DATASET_SCHEMA","DATASET_PUBLISH");
        if(List.of("METRIC_SELF_SERVICE","SELF_SERVICE_SHARE").contains(type))return List.of("METRIC_SELF_SERVICE","SELF_SERVICE_SHARE");
        if(List.of("DATA_EXCHANGE","DATA_EXCHANGE_READY").contains(type))return List.of("DATA_EXCHANGE","DATA_EXCHANGE_READY");
        return List.of(type);
    }
    // These types use canonical UUIDs; all others use positive numeric ids
    static void validateObjectId(String type,String objectId){
        if(objectId==null)throw AiProviderDomainException.invalid("对象标识无效");
        // These types need UUID ids: any BI_ prefix, native types, TABLE_STRUCTURE and
        // UNIFIED_INGESTION.
        if(type!=null&&(type.startsWith("BI_")||WorkbenchReceiptVersions.NATIVE_TYPES.contains(type)||"TABLE_STRUCTURE".equals(type)||"UNIFIED_INGESTION".equals(type))){
            // The round trip keeps only the canonical lowercase form: an uppercase UUID, or a
            // short form that fromString accepts, prints differently and is rejected.
            try{if(!UUID.fromString(objectId).toString().equals(objectId))throw new IllegalArgumentException();}catch(IllegalArgumentException e){throw AiProviderDomainException.invalid("对象标识无效");}
        }else if(!objectId.matches("[1-9][0-9]{0,18}"))throw AiProviderDomainException.invalid("对象标识无效");
    }
    /**
     * Trust is evaluated at the current instant; any remote exception is swallowed and the call
     * ends in forbidden.
     */
    private void check(AiWorkbenchDomain.Actor actor,String purpose){try{if(AiWorkbenchAuthorization.trusted(users.resolveAssetActor(actor.userId(),actor.departmentId(),purpose),actor.userId(),actor.departmentId(),purpose,Instant.now()))return;}catch(RuntimeException ignored){}throw AiProviderDomainException.forbidden();}
}
