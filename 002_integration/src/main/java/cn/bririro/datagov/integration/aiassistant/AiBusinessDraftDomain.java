/*
 * Groups the immutable records that carry business-draft requests in from the controller and the
 * stored draft state out to clients and storage. Command records hold request bodies. Draft is the
 * aggregate that the repository writes as a whole JSON document, nesting revision history,
 * generation turns, a save intent, a linked reference and optional branch or update-target
 * metadata. Compact constructors turn null lists into empty unmodifiable copies, so code reading
 * them can iterate without null checks. Shorter constructors fill the later components with empty
 * lists or null by chaining down to the canonical one.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.datagov.dataops.api.engineering.EngineeringContextDirectory;
import cn.bririro.datagov.governance.api.WorkbenchRulesDirectory;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Map;

final class AiBusinessDraftDomain {
    private AiBusinessDraftDomain(){}
    record Create(String id,String type,String title,Map<String,Object> content){}
    /**
     * revisionVersion is a boxed Long and may be null, unlike the required version.
     */
    record Fork(String id,long version,Long revisionVersion,String title,String targetSessionId,String newSessionTitle){}
    record Revise(String id,long version,String title){}
    record Edit(long version,String title,Map<String,Object> content){}
    record IntentCommand(long version,String intentId){}
    /**
     * knowledgeRefs and objectRefs are normalised below. engineeringContext stays null unless
     * given.
     */
    record Generate(String requestId,long version,String prompt,String context,
            List<AiWorkbenchKnowledgeBridge.Reference> knowledgeRefs,
            List<WorkbenchObjectContexts.Reference> objectRefs,
            EngineeringContextDirectory.Binding engineeringContext){
        /**
         * List.copyOf makes an unmodifiable snapshot, so later changes to the caller's list do not
         * show through. It throws NullPointerException if any element is null.
         */
        Generate{knowledgeRefs=knowledgeRefs==null?List.of():List.copyOf(knowledgeRefs);
            objectRefs=objectRefs==null?List.of():List.copyOf(objectRefs);}
        /**
         * Chain example: the four-argument form passes an empty knowledgeRefs, then an empty
         * objectRefs, then a null engineeringContext into the canonical constructor.
         */
        Generate(String requestId,long version,String prompt,String context,List<AiWorkbenchKnowledgeBridge.Reference> knowledgeRefs){this(requestId,version,prompt,context,knowledgeRefs,List.of());}
        Generate(String requestId,long version,String prompt,String context,List<AiWorkbenchKnowledgeBridge.Reference> knowledgeRefs,List<WorkbenchObjectContexts.Reference> objectRefs){this(requestId,version,prompt,context,knowledgeRefs,objectRefs,null);}
        Generate(String requestId,long version,String prompt,String context){this(requestId,version,prompt,context,List.of());}}
    /**
     * The short form boxes objectVersion and leaves nativeVersion null.
     */
    record Link(String intentId,String objectId,Long objectVersion,String nativeVersion){Link(String intentId,String objectId,long objectVersion){this(intentId,objectId,objectVersion,null);}}
    /**
     * version is the value the repository compares when saving, so every stored change must
     * advance it. branchSource and updateTarget are left out of the JSON output when null.
     */
    record Draft(String id,String sessionId,String type,String title,Map<String,Object> content,long version,String createHash,
            List<Revision> revisions,List<Turn> turns,Intent intent,Reference reference,
            @JsonInclude(JsonInclude.Include.NON_NULL) BranchSource branchSource,
            @JsonInclude(JsonInclude.Include.NON_NULL) UpdateTarget updateTarget){
        /**
         * Builds a draft with neither branch source nor update target.
         */
        Draft(String id,String sessionId,String type,String title,Map<String,Object> content,long version,String createHash,
                List<Revision> revisions,List<Turn> turns,Intent intent,Reference reference){this(id,sessionId,type,title,content,version,
                createHash,revisions,turns,intent,reference,null,null);}
        /**
         * Builds a branched draft with no update target.
         */
        Draft(String id,String sessionId,String type,String title,Map<String,Object> content,long version,String createHash,
                List<Revision> revisions,List<Turn> turns,Intent intent,Reference reference,BranchSource branchSource){this(id,sessionId,type,
                title,content,version,createHash,revisions,turns,intent,reference,branchSource,null);}}
    record UpdateTarget(String objectId,long objectVersion,String sourceHash,Map<String,Object> baselineContent,
            List<String> editableFields){}
    record BranchSource(String draftId,String sessionId,long sourceVersion,long revisionVersion){}
    record Revision(long version,String title,Map<String,Object> content,long at){}
    /**
     * Turn always writes knowledgeRefs, even when empty. objectRefs and ruleRefs are written only
     * when non-empty, and usage and engineeringContext only when non-null.
     */
    record Turn(String id,String hash,String prompt,String context,String state,String answer,Map<String,Object> content,
            String code,String model,long at,List<AiWorkbenchKnowledgeBridge.Reference> knowledgeRefs,
            @JsonInclude(JsonInclude.Include.NON_EMPTY) List<WorkbenchObjectContexts.Reference> objectRefs,
            @JsonInclude(JsonInclude.Include.NON_EMPTY) List<WorkbenchRulesDirectory.Reference> ruleRefs,
            @JsonInclude(JsonInclude.Include.NON_NULL) WorkbenchModelUsage usage,
            @JsonInclude(JsonInclude.Include.NON_NULL) EngineeringContextDirectory.Binding engineeringContext){
        /**
         * All three reference lists get the same null-to-empty and copy rule as Generate.
         */
        Turn{knowledgeRefs=knowledgeRefs==null?List.of():List.copyOf(knowledgeRefs);
            objectRefs=objectRefs==null?List.of():List.copyOf(objectRefs);
            ruleRefs=ruleRefs==null?List.of():List.copyOf(ruleRefs);}
        Turn(String id,String hash,String prompt,String context,String state,String answer,Map<String,Object> content,
                String code,String model,long at,List<AiWorkbenchKnowledgeBridge.Reference> knowledgeRefs){this(id,hash,prompt,context,
                state,answer,content,code,model,at,knowledgeRefs,List.of());}
        Turn(String id,String hash,String prompt,String context,String state,String answer,Map<String,Object> content,
                String code,String model,long at,List<AiWorkbenchKnowledgeBridge.Reference> knowledgeRefs,
                List<WorkbenchObjectContexts.Reference> objectRefs){this(id,hash,prompt,context,state,answer,content,code,model,
                at,knowledgeRefs,objectRefs,List.of());}
        Turn(String id,String hash,String prompt,String context,String state,String answer,Map<String,Object> content,
                String code,String model,long at,List<AiWorkbenchKnowledgeBridge.Reference> knowledgeRefs,
                List<WorkbenchObjectContexts.Reference> objectRefs,
                List<WorkbenchRulesDirectory.Reference> ruleRefs){this(id,hash,prompt,context,state,answer,content,code,model,
                at,knowledgeRefs,objectRefs,ruleRefs,null);}
        /**
         * Each shorter Turn form adds one default in turn: empty objectRefs, then empty ruleRefs,
         * then null usage, then null engineeringContext.
         */
        Turn(String id,String hash,String prompt,String context,String state,String answer,Map<String,Object> content,
                String code,String model,long at,List<AiWorkbenchKnowledgeBridge.Reference> knowledgeRefs,
                List<WorkbenchObjectContexts.Reference> objectRefs,List<WorkbenchRulesDirectory.Reference> ruleRefs,
                WorkbenchModelUsage usage){this(id,hash,prompt,context,state,answer,content,code,model,
                at,knowledgeRefs,objectRefs,ruleRefs,usage,null);}
        /**
         * The shortest form yields a turn with every reference list empty and with no usage or
         * engineering context.
         */
        Turn(String id,String hash,String prompt,String context,String state,String answer,Map<String,Object> content,
                String code,String model,long at){this(id,hash,prompt,context,state,answer,content,code,model,at,List.of(),List.of());}
    }
    /**
     * rulesBinding and ruleRefs are left out of JSON when null or empty.
     */
    record Intent(String id,String hash,Map<String,Object> content,long at,long expiresAt,String phase,
            @JsonInclude(JsonInclude.Include.NON_EMPTY) String rulesBinding,
            @JsonInclude(JsonInclude.Include.NON_EMPTY) List<WorkbenchRulesDirectory.Reference> ruleRefs){
        /**
         * A null phase becomes SUBMITTED, which also applies to stored JSON that lacks a phase.
         * This differs from the READY set by the four-argument form.
         */
        Intent{phase=phase==null?"SUBMITTED":phase;
            ruleRefs=ruleRefs==null?List.of():List.copyOf(ruleRefs);}
        Intent(String id,String hash,Map<String,Object> content,long at,long expiresAt,String phase,String rulesBinding){
            this(id,hash,content,at,expiresAt,phase,rulesBinding,List.of());
        }
        Intent(String id,String hash,Map<String,Object> content,long at,long expiresAt,String phase){
            this(id,hash,content,at,expiresAt,phase,null);
        }
        /**
         * expiresAt is at plus 600000. For example, at=1000 gives expiresAt=601000 with phase
         * READY, no rulesBinding and empty ruleRefs.
         */
        Intent(String id,String hash,Map<String,Object> content,long at){this(id,hash,content,at,at+600000,"READY");}}
    /**
     * nativeVersion is left out of JSON when null. The short form boxes objectVersion and sets
     * nativeVersion to null.
     */
    record Reference(String intentId,String objectId,Long objectVersion,
            @JsonInclude(JsonInclude.Include.NON_NULL) String nativeVersion){
        Reference(String intentId,String objectId,long objectVersion){this(intentId,objectId,objectVersion,null);}}
}
