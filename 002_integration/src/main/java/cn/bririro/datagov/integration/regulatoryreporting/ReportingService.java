/*
 * Applies the business rules for reporting configurations: each method resolves the acting scope
 * through actors.current with a view or edit permission name, validates arguments with
 * ReportingPolicy, and delegates storage to the repository. save runs in one transaction and
 * returns the stored View untouched when the SHA-256 of the normalized command equals the stored
 * hash. Otherwise it checks identity and version, the parent's kind and enabled state, that no
 * enabled children remain when disabling, and the credential binding against the system's
 * authentication mode.
 */
package cn.bririro.datagov.integration.regulatoryreporting;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import cn.bririro.datagov.integration.regulatoryreporting.ReportingApi.Audit;
import cn.bririro.datagov.integration.regulatoryreporting.ReportingApi.Command;
import cn.bririro.datagov.integration.regulatoryreporting.ReportingApi.Kind;
import cn.bririro.datagov.integration.regulatoryreporting.ReportingApi.Overview;
import cn.bririro.datagov.integration.regulatoryreporting.ReportingApi.Page;
import cn.bririro.datagov.integration.regulatoryreporting.ReportingApi.View;
import cn.bririro.datagov.integration.regulatoryreporting.ReportingRepository.Stored;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import tools.jackson.databind.json.JsonMapper;

@Service
@RequiredArgsConstructor
class ReportingService {
    private final ReportingRepository repository;
    private final ReportingActor actors;
    /**
     * Serializes the normalized command before hashing, so the stored hash follows its JSON form.
     */
    private final JsonMapper json;
    /**
     * kind is required because the repository always filters on config_kind; a blank parent
     * becomes null, meaning no parent filter at all.
     */
    Page<View> list(Kind kind, String keyword, String parent, Boolean enabled, int page, int size){ paging(page,size); if(kind==null) throw ReportingException.invalid("请选择配置类型"); if(parent!=null&&!parent.isBlank()) ReportingPolicy.id(parent); else parent=null; return repository.list(actors.current("view"),kind,ReportingPolicy.text(keyword,100,false,"关键词"),parent,enabled,page,size); }
    /**
     * Missing or foreign ids surface as forbidden from required.
     */
    View get(String id){ ReportingActor.Scope actor=actors.current("view"); return repository.view(actor,repository.required(actor,ReportingPolicy.id(id),false)); }
    Overview overview(){ return repository.overview(actors.current("view")); }
    Page<Audit> history(String id,int page,int size){ paging(page,size); return repository.history(actors.current("view"),ReportingPolicy.id(id),page,size); }
    /**
     * The largest allowed request, page 100000 with size 100, gives OFFSET 9,999,900, well inside
     * int range.
     */
    static void paging(int page,int size){ if(page<1||page>100000||size<1||size>100) throw ReportingException.invalid("分页范围无效"); }
    // Locks the root department before the object itself, then checks parent chain and credential binding.
    @Transactional public View save(String id,Command raw){ ReportingActor.Scope actor=actors.current("edit"); ReportingPolicy.id(id); Command c=ReportingPolicy.normalize(raw); if(c.credentialReference()!=null)actors.credentials(); String hash=hash(json.writeValueAsString(c)); Stored before=repository.find(actor,id,false); if(before!=null){ repository.required(actor,before.rootId(),true); before=repository.required(actor,id,true); if(hash.equals(before.hash())) return repository.view(actor,before); ReportingPolicy.identity(c,before); if(before.version()!=c.version()) throw ReportingException.conflict("配置版本已变化，请刷新后重试"); } else if(c.version()!=-1) throw ReportingException.forbidden(); String root=id; if(c.parentId()!=null){ Stored parent=repository.required(actor,c.parentId(),false); root=parent.rootId(); Stored dept=repository.required(actor,root,true); parent=repository.required(actor,c.parentId(),true); Kind expected=c.kind()==Kind.SYSTEM?Kind.DEPARTMENT:Kind.SYSTEM; if(parent.kind()!=expected) throw ReportingException.invalid("所属对象类型不正确"); if(c.enabled()&&(!parent.command().enabled()||!dept.command().enabled())) throw ReportingException.conflict("所属部门或系统已停用，不能启用当前配置"); } if(!c.enabled()&&before!=null&&repository.activeChildren(actor,id)) throw ReportingException.conflict("请先停用下属已启用的系统或主题"); String credential=c.credentialReference()==null?(before==null?null:before.credential()):c.credentialReference(); if(c.kind()==Kind.SYSTEM){ if("NONE".equals(c.system().authentication())&&credential!=null&&!credential.isBlank()) throw ReportingException.invalid("无认证方式不能保留凭据绑定，请明确清除凭据"); if(c.enabled()&&"SECRET_REF".equals(c.system().authentication())&&(credential==null||credential.isBlank())) throw ReportingException.invalid("请先绑定受管凭据再启用系统"); } repository.save(actor,id,root,c,credential,hash); return repository.view(actor,repository.required(actor,id,false)); }
    /**
     * Lowercase hex of the SHA-256 digest of the UTF-8 bytes, always 64 characters; every Java
     * platform must provide SHA-256, so the catch only rethrows unchecked.
     */
    static String hash(String value){ try{ return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))); }catch(NoSuchAlgorithmException e){ throw new IllegalStateException(e); } }
}
