/*
 * Builds a read-only projection of one golden run: the run binding from the remote directory plus
 * the saved stage rows from the repository. current reads both, maps the rows into five fixed
 * stage slots, fingerprints binding and rows with SHA-256, then reads both again and throws if
 * either differs. Status and error values are reduced to fixed vocabularies, so raw codes never
 * leave this class. GoldenStageAssistService compares this fingerprint with the caller's and uses
 * record equality of the whole Projection to detect changes during an AI call.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.datagov.dataops.api.golden.GoldenRunStageDirectory;
import cn.bririro.datagov.integration.m2.GoldenStageProjectionRepository;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.apache.dubbo.config.annotation.DubboReference;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import tools.jackson.databind.ObjectMapper;

@Service @RequiredArgsConstructor
class GoldenStageProjectionService {
    /**
     * Stage keys are positional: S1 to S5 follow the order of STAGES. Stages without a saved row
     * have every field null apart from status and errorClass, which are NOT_RECORDED.
     */
    record Stage(String key,String stage,String status,Integer attempts,Long version,String startedAt,String completedAt,String recordedAt,String errorClass){}
    /**
     * rowCounts and boundary are constants set in current; equality across all components lets
     * callers compare two reads directly.
     */
    record Projection(String runId,String fingerprint,String runStatus,String runType,String runRecordedAt,List<Stage> stages,String rowCounts,String boundary){}
    /**
     * The order of STAGES fixes the keys, e.g. SEATUNNEL is S1 and FINALIZE is S5. Any status
     * outside STATUSES is reported as UNKNOWN.
     */
    static final List<String> STAGES=List.of("SEATUNNEL","HIVE","DORIS","OPENMETADATA","FINALIZE");static final Set<String> STATUSES=Set.of("PENDING","RUNNING","SUCCEEDED","FAILED","CANCELED","PAUSED","UNKNOWN");
    private final GoldenStageProjectionRepository repository;private final ObjectMapper json;@DubboReference(version="1.0.0",check=false,timeout=10000,retries=0) private GoldenRunStageDirectory directory;
    // reads run and stages twice and rejects the projection if either changed in between
    @Transactional(readOnly=true,propagation=Propagation.REQUIRES_NEW,isolation=Isolation.READ_COMMITTED)
    public Projection current(String runId){long id=id(runId);GoldenRunStageDirectory.Binding owner=owner(runId);List<GoldenStageProjectionRepository.Saved> saved=List.copyOf(repository.current(id));List<Stage> stages=stages(owner,saved);String hash=hash(List.of(owner,saved));if(!owner.equals(owner(runId))||!saved.equals(repository.current(id)))throw AiProviderDomainException.invalid("链路记录已变化，请重新读取");return new Projection(runId,hash,status(owner.status()),owner.runType()!=null&&Set.of("NORMAL","RETRY","BACKFILL").contains(owner.runType())?owner.runType():"UNKNOWN",owner.updatedAt(),stages,"NOT_RECORDED","SAVED_STAGE_RECORDS_ONLY");}
    /**
     * The binding must match the requested run id, have a non-negative version, a batch number, a
     * request id and a 64-character lowercase hex fingerprint. Any failure, whether a remote
     * exception or the invalid() thrown here, is replaced by one "run not readable" error.
     */
    private GoldenRunStageDirectory.Binding owner(String id){try{GoldenRunStageDirectory.Binding binding=directory.current(id);if(binding==null||!id.equals(binding.runId())||binding.version()<0||binding.batchNo()==null||binding.requestId()==null||binding.fingerprint()==null||!binding.fingerprint().matches("[0-9a-f]{64}"))throw invalid();return binding;}catch(RuntimeException ignored){throw AiProviderDomainException.invalid("当前运行不可读取；历史链路未记录可靠组织范围");}}
    /**
     * Each row must carry the run's numeric id, batch and request id, a known stage name, a
     * positive stageId and non-negative version and attempts. putIfAbsent returning non-null
     * rejects duplicate names. Example: rows only for HIVE and FINALIZE give filled S2 and S5,
     * while S1, S3 and S4 are NOT_RECORDED.
     */
    static List<Stage> stages(GoldenRunStageDirectory.Binding binding,List<GoldenStageProjectionRepository.Saved> rows){if(rows.size()>STAGES.size())throw invalid();Map<String,GoldenStageProjectionRepository.Saved> indexed=new HashMap<>();for(GoldenStageProjectionRepository.Saved row:rows){if(row.runId()!=id(binding.runId())||!Objects.equals(row.batchNo(),binding.batchNo())||!Objects.equals(row.requestId(),binding.requestId())||!STAGES.contains(row.name())||row.stageId()<=0||row.version()<0||row.attempts()<0||indexed.putIfAbsent(row.name(),row)!=null)throw invalid();}List<Stage> result=new ArrayList<>();for(int i=0;i<STAGES.size();i++){String name=STAGES.get(i);GoldenStageProjectionRepository.Saved saved=indexed.get(name);result.add(saved==null?new Stage("S"+(i+1),name,"NOT_RECORDED",null,null,null,null,null,"NOT_RECORDED"):new Stage("S"+(i+1),name,status(saved.status()),saved.attempts(),saved.version(),saved.startedAt(),saved.completedAt(),saved.updatedAt(),error(saved.errorCode())));}return List.copyOf(result);}
    /**
     * Null or blank becomes NOT_RECORDED, the controlled Hive code becomes
     * CONTROLLED_HIVE_FAILURE, the five per-stage failure codes become RECORDED_STAGE_FAILURE, and
     * anything else becomes OTHER_RECORDED_ERROR.
     */
    static String error(String value){if(value==null||value.isBlank())return "NOT_RECORDED";if("M2_CONTROLLED_HIVE_DEPENDENCY_FAILURE".equals(value))return "CONTROLLED_HIVE_FAILURE";return Set.of("SEATUNNEL_FAILED","HIVE_FAILED","DORIS_FAILED","OPENMETADATA_FAILED","FINALIZE_FAILED").contains(value)?"RECORDED_STAGE_FAILURE":"OTHER_RECORDED_ERROR";}
    /**
     * Null is swapped for an empty string because Set.of sets throw on contains(null).
     */
    private static String status(String s){return STATUSES.contains(s==null?"":s)?s:"UNKNOWN";}
    /**
     * Accepts only positive ids in canonical form: "42" passes, while "042", "+42", "0" and "-1"
     * fail either the round-trip comparison or the positivity check.
     */
    static long id(String value){try{long id=Long.parseLong(value);if(id>0&&Long.toString(id).equals(value))return id;}catch(RuntimeException ignored){}throw invalid();}
    /**
     * Hashes the UTF-8 JSON with SHA-256 and hex-encodes it in lowercase, giving the 64-character
     * form the assist service requires.
     */
    private String hash(Object value){try{return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(json.writeValueAsString(value).getBytes(StandardCharsets.UTF_8)));}catch(NoSuchAlgorithmException e){throw new IllegalStateException(e);}}
    private static AiProviderDomainException invalid(){return AiProviderDomainException.invalid("阶段与原运行的绑定不完整，请回到原记录核对");}
}
