/*
 * Manages reporting standards and the XML templates they are checked against, separately for each
 * organization. Every operation first gets the caller's scope from the actor service: "view" for
 * reads and "standard" for changes. Every query filters by that organization, so a row belonging
 * to another organization looks absent and is reported as forbidden. Writes lock the standard row
 * and follow a DRAFT, PUBLISHED, DISABLED lifecycle guarded by the client's version number. Each
 * write stores the digest of its command so an identical retry returns the current view, and
 * writes an audit entry. Views recompute field differences against linked templates on every read.
 */
package cn.bririro.datagov.integration.regulatoryreporting;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import tools.jackson.databind.json.JsonMapper;

@Service
@RequiredArgsConstructor
class ReportingStandardService { private final JdbcTemplate jdbc; private final JsonMapper json; private final ReportingActor actors; private final ReportingRepository audit;
/**
 * Counts and pages with the same WHERE clause, then re-reads each id to build its view, so one
 * page runs a template query for each linked resource. Ordering by update time, with standard_id
 * breaking ties, keeps pages stable. For page 3 of size 20 the offset is (3-1)*20 = 40.
 */
ReportingApi.Page<ReportingStandardApi.View> list(String keyword, int page, int size){var scope=actors.current("view");ReportingService.paging(page,size);var key=ReportingPolicy.text(keyword,100,false,"关键词");var where=" WHERE organization_id=? AND (INSTR(LOWER(standard_name),LOWER(?))>0 OR INSTR(LOWER(standard_code),LOWER(?))>0)";long total=jdbc.queryForObject("SELECT COUNT(*) FROM dg_reporting_standard"+where,Long.class,scope.organization(),key,key);List<String> rows=jdbc.query("SELECT standard_id FROM dg_reporting_standard"+where+" ORDER BY update_time DESC,standard_id LIMIT ? OFFSET ?",(r,i)->r.getString(1),scope.organization(),key,key,size,(page-1)*size);return new ReportingApi.Page<>(rows.stream().map(id->view(scope,read(scope,id,false))).toList(),total);}
ReportingStandardApi.View get(String id){var scope=actors.current("view");return view(scope,read(scope,ReportingPolicy.id(id),false));}
/**
 * Ownership is checked before history is fetched, so an id from another organization fails as
 * forbidden instead of returning its audit entries.
 */
ReportingApi.Page<ReportingApi.Audit> history(String id,int page,int size){var scope=actors.current("view");ReportingService.paging(page,size);if(read(scope,ReportingPolicy.id(id),false)==null)throw ReportingException.forbidden();return audit.objectHistory(scope,id,page,size);}
/**
 * Returns null when no row matches in the caller's organization. With lock set, FOR UPDATE makes
 * writers hold the row until their transaction ends.
 */
Stored read(ReportingActor.Scope scope,String id,boolean lock){return jdbc.query("SELECT * FROM dg_reporting_standard WHERE organization_id=? AND standard_id=?"+(lock?" FOR UPDATE":""),(r,i)->new Stored(id,r.getLong("version"),r.getString("standard_status"),json.readValue(r.getString("definition_json"),ReportingStandardApi.Definition.class),r.getString("command_sha256"),r.getString("difference_confirmation"),r.getTimestamp("update_time").toLocalDateTime().toString()),scope.organization(),id).stream().findFirst().orElse(null);}
private ReportingStandardApi.View view(ReportingActor.Scope scope,Stored s){if(s==null)throw ReportingException.forbidden();return new ReportingStandardApi.View(s.id(),s.version(),s.status(),s.definition(),differences(scope,s.definition()),s.confirmation(),s.updatedAt());}
/**
 * A resource without a template yields a difference with a null result and digest, which publish
 * rejects. A linked template missing from the organization makes template throw forbidden.
 */
private List<ReportingStandardApi.Difference> differences(ReportingActor.Scope scope,ReportingStandardApi.Definition d){return d.resources().stream().map(r->{if(r.templateId()==null||r.templateId().isBlank())return new ReportingStandardApi.Difference(r.code(),null,null);ReportingStandardApi.Template template=template(scope,r.templateId());return new ReportingStandardApi.Difference(r.code(),TemplateConsistency.compare(r.fields().stream().map(ReportingStandardApi.Field::name).toList(),template.fields()),template.sha256());}).toList();}
ReportingStandardApi.Template template(ReportingActor.Scope scope,String id){return jdbc.query("SELECT * FROM dg_reporting_template WHERE organization_id=? AND template_id=?",(r,i)->new ReportingStandardApi.Template(id,r.getString("file_sha256"),r.getString("record_element"),Arrays.asList(json.readValue(r.getString("fields_json"),String[].class))),scope.organization(),id).stream().findFirst().orElseThrow(ReportingException::forbidden);}
/**
 * Parsing runs before the duplicate lookup, so invalid XML is rejected even when the same file was
 * imported before. A repeat import with the same digest and record element returns the existing
 * template and writes no audit entry.
 */
@Transactional public ReportingStandardApi.Template importTemplate(ReportingStandardApi.TemplateImport input){var scope=actors.current("standard");if(input==null)throw ReportingException.invalid("模板不能为空");List<String> fields=ReportingTemplateParser.fields(input.xml(),input.recordElement());String digest=ReportingService.hash(input.xml());var existing=jdbc.query("SELECT template_id FROM dg_reporting_template WHERE organization_id=? AND file_sha256=? AND record_element=?",(r,i)->r.getString(1),scope.organization(),digest,input.recordElement());if(!existing.isEmpty())return template(scope,existing.getFirst());String id=UUID.randomUUID().toString();jdbc.update("INSERT INTO dg_reporting_template(template_id,organization_id,file_sha256,record_element,fields_json,create_by) VALUES(?,?,?,?,?,?)",id,scope.organization(),digest,input.recordElement(),json.writeValueAsString(fields),scope.user());audit.audit(scope,id,"TEMPLATE_IMPORT",0L);return new ReportingStandardApi.Template(id,digest,input.recordElement(),fields);}
/**
 * Version -1 means create and is the only version accepted for a missing row. Long.MAX_VALUE is
 * refused so version+1 cannot overflow. differences is called only so that an absent template or a
 * failing comparison stops the request before any write. The hash covers the version and the
 * normalized definition, so resending the same request returns the stored view. An update from
 * version 3 must find the row in DRAFT at version 3 and leaves it at 4 with the difference
 * confirmation cleared. The WHERE version=? guard turns a concurrent change into a conflict.
 */
@Transactional public ReportingStandardApi.View save(String id,ReportingStandardApi.Save request){var scope=actors.current("standard");ReportingPolicy.id(id);if(request==null||request.version()<-1||request.version()==Long.MAX_VALUE)throw ReportingException.invalid("标准版本无效");ReportingStandardApi.Definition d=normalize(request.definition());differences(scope,d);String hash=ReportingService.hash(json.writeValueAsString(new ReportingStandardApi.Save(request.version(),d)));Stored before=read(scope,id,true);if(before!=null&&hash.equals(before.commandHash()))return view(scope,before);if(before==null){if(request.version()!=-1)throw ReportingException.forbidden();jdbc.update("INSERT INTO dg_reporting_standard(standard_id,organization_id,standard_code,standard_name,version_label,standard_status,definition_json,version,command_sha256,create_by,update_by) VALUES(?,?,?,?,?,'DRAFT',?,0,?,?,?)",id,scope.organization(),d.code(),d.name(),d.versionLabel(),json.writeValueAsString(d),hash,scope.user(),scope.user());}else{if(!"DRAFT".equals(before.status())||before.version()!=request.version())throw ReportingException.conflict("标准已冻结或版本已变化，请新建版本或刷新");if(!before.definition().code().equals(d.code())||!before.definition().versionLabel().equals(d.versionLabel()))throw ReportingException.conflict("标准编码和版本号创建后不可修改");if(jdbc.update("UPDATE dg_reporting_standard SET standard_name=?,definition_json=?,version=version+1,command_sha256=?,difference_confirmation=NULL,update_by=?,update_time=CURRENT_TIMESTAMP WHERE organization_id=? AND standard_id=? AND version=?",d.name(),json.writeValueAsString(d),hash,scope.user(),scope.organization(),id,request.version())!=1)throw ReportingException.conflict("标准版本已变化");audit.audit(scope,id,"STANDARD_UPDATE",request.version()+1L);return view(scope,read(scope,id,false));}audit.audit(scope,id,"STANDARD_CREATE",request.version()+1L);return view(scope,read(scope,id,false));}
/**
 * Publishing needs every resource linked to a template. A reason is required only when some
 * comparison is inconsistent, and only then is it stored as the difference confirmation. The
 * PUBLISH: prefix keeps this digest apart from a disable command with the same version and reason.
 * A replay is recognized only once the row is already PUBLISHED.
 */
@Transactional public ReportingStandardApi.View publish(String id,ReportingStandardApi.Action command){var scope=actors.current("standard");ReportingPolicy.id(id);Stored before=read(scope,id,true);if(before==null)throw ReportingException.forbidden();if(command==null||command.version()<0)throw ReportingException.invalid("发布版本无效");String reason=ReportingPolicy.text(command.reason(),1000,false,"差异确认说明");String hash=ReportingService.hash("PUBLISH:"+json.writeValueAsString(new ReportingStandardApi.Action(command.version(),reason)));if("PUBLISHED".equals(before.status())&&hash.equals(before.commandHash()))return view(scope,before);if(!"DRAFT".equals(before.status())||before.version()!=command.version())throw ReportingException.conflict("标准已冻结或版本已变化");List<ReportingStandardApi.Difference> differences=differences(scope,before.definition());if(differences.stream().anyMatch(d->d.result()==null))throw ReportingException.conflict("每张资源表必须导入实际目标模板后才能发布");boolean mismatch=differences.stream().anyMatch(d->!d.result().consistent());if(mismatch&&reason.isBlank())throw ReportingException.conflict("标准与模板有差异，请核对并填写差异确认说明后发布");jdbc.update("UPDATE dg_reporting_standard SET standard_status='PUBLISHED',version=version+1,command_sha256=?,difference_confirmation=?,update_by=?,update_time=CURRENT_TIMESTAMP WHERE organization_id=? AND standard_id=?",hash,mismatch?reason:null,scope.user(),scope.organization(),id);audit.audit(scope,id,mismatch?"STANDARD_PUBLISH_CONFIRMED_DIFF":"STANDARD_PUBLISH",before.version()+1L,reason);return view(scope,read(scope,id,false));}
/**
 * Unlike publish, the reason is mandatory, and only the current published version can move to
 * DISABLED. A replay is recognized once the row is DISABLED with the same digest.
 */
@Transactional public ReportingStandardApi.View disable(String id,ReportingStandardApi.Action command){var scope=actors.current("standard");ReportingPolicy.id(id);Stored before=read(scope,id,true);if(before==null)throw ReportingException.forbidden();if(command==null||command.version()<0)throw ReportingException.invalid("停用版本无效");String reason=ReportingPolicy.text(command.reason(),1000,true,"停用原因");String hash=ReportingService.hash("DISABLE:"+json.writeValueAsString(new ReportingStandardApi.Action(command.version(),reason)));if("DISABLED".equals(before.status())&&hash.equals(before.commandHash()))return view(scope,before);if(!"PUBLISHED".equals(before.status())||before.version()!=command.version())throw ReportingException.conflict("仅可停用当前已发布版本，请刷新后重试");jdbc.update("UPDATE dg_reporting_standard SET standard_status='DISABLED',version=version+1,command_sha256=?,update_by=?,update_time=CURRENT_TIMESTAMP WHERE organization_id=? AND standard_id=?",hash,scope.user(),scope.organization(),id);audit.audit(scope,id,"STANDARD_DISABLE",before.version()+1L,reason);return view(scope,read(scope,id,false));}
/**
 * Allows 1 to 50 resources, 1 to 500 fields in each and 2000 fields in total: 50 resources of 40
 * fields pass, and one more field fails. Resource codes must be unique within the standard, and
 * field names within a resource. A null type becomes empty text because Set.of throws
 * NullPointerException on contains(null). Scale needs a precision and may not exceed it. The
 * definition's text fields are replaced by ReportingPolicy.text results, while resources are kept
 * as given.
 */
static ReportingStandardApi.Definition normalize(ReportingStandardApi.Definition d){if(d==null||d.resources()==null||d.resources().isEmpty()||d.resources().size()>50)throw ReportingException.invalid("标准需要 1 至 50 张资源表");String code=token(d.code(),"标准编码");String version=ReportingPolicy.text(d.versionLabel(),64,true,"标准版本");Set<String> resources=new HashSet<>();int fieldCount=0;for(var r:d.resources()){if(r==null||!resources.add(token(r.code(),"资源编码"))||r.fields()==null||r.fields().isEmpty()||r.fields().size()>500)throw ReportingException.invalid("资源编码重复或字段数量无效");ReportingPolicy.text(r.name(),160,true,"资源名称");Set<String> fields=new HashSet<>();for(var f:r.fields()){if(f==null||!fields.add(token(f.name(),"字段名"))||!Set.of("STRING","INTEGER","DECIMAL","DATE","DATETIME","BOOLEAN").contains(f.type()==null?"":f.type()))throw ReportingException.invalid("字段重复或字段类型无效");ReportingPolicy.text(f.label(),160,false,"字段说明");if(f.maxLength()!=null&&(f.maxLength()<1||f.maxLength()>1_000_000))throw ReportingException.invalid("字段长度无效");if(f.precision()!=null&&(f.precision()<1||f.precision()>38))throw ReportingException.invalid("精度须在 1 至 38 之间");if(f.scale()!=null&&(f.precision()==null||f.scale()<0||f.scale()>f.precision()))throw ReportingException.invalid("小数位数不能超过精度");}fieldCount+=r.fields().size();if(r.templateId()!=null&&!r.templateId().isBlank())ReportingPolicy.id(r.templateId());}if(fieldCount>2000)throw ReportingException.invalid("单个标准版本字段总数不能超过 2000");return new ReportingStandardApi.Definition(code,ReportingPolicy.text(d.name(),160,true,"标准名称"),version,ReportingPolicy.text(d.publisher(),160,false,"发布机构"),ReportingPolicy.text(d.description(),2000,false,"变更说明"),List.copyOf(d.resources()));}
/**
 * Accepts 1 to 128 characters: a letter or underscore, then letters, digits, underscore, dot or
 * hyphen. The value is returned unchanged.
 */
private static String token(String value,String label){if(value==null||!value.matches("[A-Za-z_][A-Za-z0-9_.-]{0,127}"))throw ReportingException.invalid(label+"格式无效");return value;}
/**
 * commandHash is the digest of the last applied command, compared on retries to detect a repeat.
 */
record Stored(String id,long version,String status,ReportingStandardApi.Definition definition,String commandHash,String confirmation,String updatedAt){}}
