/*
 * Validates and normalizes batch input, throwing 400 WorkbenchBatchExceptions, and computes a
 * content hash. The id, version and text checks are combined by normalize to rebuild a Create
 * request.
 */
package cn.bririro.datagov.integration.workbenchbatch;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

import tools.jackson.databind.json.JsonMapper;

@Component @RequiredArgsConstructor class WorkbenchBatchPolicy { private final JsonMapper json;
 /**
  * Only canonical lowercase UUID text passes, since the value must equal its own round trip
  * through UUID.fromString; uppercase input fails, and null or unparsable text becomes a 400.
  */
 String id(String v){try{if(v==null||!UUID.fromString(v).toString().equals(v))throw new IllegalArgumentException();return v;}catch(RuntimeException e){throw WorkbenchBatchException.invalid("批次请求标识无效");}}
 /**
  * Zero is an accepted version. text checks blank, length and NUL characters before trimming, so
  * surrounding spaces count toward max, and the trimmed value is returned.
  */
 void version(long v){if(v<0)throw WorkbenchBatchException.invalid("版本无效");} String text(String v,int max){if(v==null||v.isBlank()||v.length()>max||v.indexOf(0)>=0)throw WorkbenchBatchException.invalid("名称或提示词为空、超长或格式无效");return v.trim();}
 /**
  * A null pick or a repeated draft id gives the same duplicate message. The result keeps the
  * original item order in an immutable copy, with title capped at 100 and prompt at 4000
  * characters.
  */
 WorkbenchBatchApi.Create normalize(WorkbenchBatchApi.Create c){if(c==null||c.items()==null||c.items().isEmpty()||c.items().size()>10)throw WorkbenchBatchException.invalid("每批请选择1至10个草稿");HashSet<String> ids=new HashSet<>();ArrayList<WorkbenchBatchApi.Pick> out=new ArrayList<>();for(var i:c.items()){if(i==null||!ids.add(id(i.draftId())))throw WorkbenchBatchException.invalid("草稿不能重复");version(i.draftVersion());out.add(i);}return new WorkbenchBatchApi.Create(id(c.id()),text(c.title(),100),text(c.prompt(),4000),List.copyOf(out));}
 /**
  * SHA-256 over the UTF-8 JSON of the value, as 64 lowercase hex characters; equal values hash
  * equally only while their JSON serialization is identical.
  */
 String hash(Object value){try{return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(json.writeValueAsString(value).getBytes(StandardCharsets.UTF_8)));}catch(NoSuchAlgorithmException e){throw new IllegalStateException(e);}}
}
