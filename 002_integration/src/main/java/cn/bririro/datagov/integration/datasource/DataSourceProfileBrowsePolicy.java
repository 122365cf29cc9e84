/*
 * Checks the inputs for browsing a data source's catalogs, schemas and tables, checks that the
 * source is ready to be read, and builds and reads paging cursors. Every rejected input throws the
 * same validation exception from invalid(). A cursor is a SHA-256 binding from binding() plus a
 * position, both encoded by cursor(). position() gives back the position only if the decoded text
 * starts with the same binding. same() tells whether a source's version, last test, secret
 * reference and org scope have stayed the same between two reads.
 */
package cn.bririro.datagov.integration.datasource;

import cn.bririro.datagov.integration.api.DataSourceView;
import cn.bririro.datagov.integration.api.NormalizedExternalStatus;
import cn.bririro.datagov.integration.api.datasource.DataSourceProfileBrowseService;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Objects;
import java.util.Set;

final class DataSourceProfileBrowsePolicy {
    static final Set<String> TYPES=Set.of("MYSQL","MARIADB","POSTGRESQL","SQLSERVER","ORACLE","DAMENG","HIVE","DORIS");
    private DataSourceProfileBrowsePolicy(){}
    /**
     * Page size must be between 1 and 100, both included.
     */
    static void size(int size){if(size<1||size>100){throw invalid();}}
    /**
     * A null keyword becomes empty. The length is checked before trimming, so 130 characters that
     * would trim down to 10 are still rejected.
     */
    static String keyword(String keyword){if(keyword==null){return "";}if(keyword.length()>128||keyword.chars().anyMatch(Character::isISOControl)){throw invalid();}return keyword.trim();}
    /**
     * A null level becomes "", which is not one of the allowed levels and is rejected. CATALOG
     * allows neither catalog nor schema, SCHEMA needs a catalog but no schema, and TABLE needs a
     * catalog while its schema is optional.
     */
    static void validate(DataSourceProfileBrowseService.ObjectQuery query){if(query==null||query.sourceId()<=0||query.sourceVersion()<0||Set.of("CATALOG","SCHEMA","TABLE").contains(query.level()==null?"":query.level())==false){throw invalid();}size(query.pageSize());keyword(query.keyword());name(query.catalog());name(query.schema());if(("CATALOG".equals(query.level())&&(query.catalog()!=null||query.schema()!=null))||("SCHEMA".equals(query.level())&&(query.catalog()==null||query.schema()!=null))||("TABLE".equals(query.level())&&query.catalog()==null)){throw invalid();}}
    /**
     * Null means the name is absent and passes, but an empty string is rejected.
     */
    static void name(String value){if(value!=null&&(value.isEmpty()||value.length()>512||value.chars().anyMatch(Character::isISOControl))){throw invalid();}}
    /**
     * A version mismatch is reported first, with the current version. Any other failed readiness
     * check gives one generic message. Oracle database names must start with a letter and may
     * contain dots and dashes.
     */
    static void ready(DataSourceView source,long expectedVersion){if(source.version()!=expectedVersion){throw DataSourceOperationException.versionConflict(source.version());}if(!TYPES.contains(source.type())||!"JDBC".equals(source.connectorType())||!"BASIC".equals(source.authType())||source.status()!=NormalizedExternalStatus.SUCCEEDED||source.lastTestId()==null||source.lastTestedAt()==null||source.lastTestedAt().isAfter(LocalDateTime.now())||"CONFIG_CHANGED".equals(source.lastSourceStatus())||(source.lastErrorCode()!=null&&!source.lastErrorCode().isBlank())||source.secretRef()==null||!source.secretRef().startsWith("file:///managed/data-source/")||source.host()==null||!source.host().matches("[A-Za-z0-9.-]{1,253}")||source.host().contains("..")||source.port()<1||source.port()>65535||source.userName()==null||source.userName().isBlank()||source.databaseName()==null||("ORACLE".equals(source.type())?!source.databaseName().matches("[A-Za-z][A-Za-z0-9_.-]{0,127}"):!source.databaseName().matches("[A-Za-z_][A-Za-z0-9_]{0,127}"))){throw DataSourceOperationException.validation("数据源尚不可读取，请检查连接测试和凭据");}}
    static boolean same(DataSourceView expected,DataSourceView current){return expected.version()==current.version()&&Objects.equals(expected.lastTestId(),current.lastTestId())&&Objects.equals(expected.secretRef(),current.secretRef())&&expected.orgScopeId()==current.orgScopeId();}
    // SHA-256 over actor, org scope and the given parts, so a cursor only works for the query it was issued for
    static String binding(DataSourceAccessScope scope,String... parts){try{var bytes=new ByteArrayOutputStream();try(var out=new DataOutputStream(bytes)){out.writeLong(scope.actorId());out.writeLong(scope.orgScopeId());for(String part:parts){out.writeBoolean(part!=null);if(part!=null){out.writeUTF(part);}}}return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes.toByteArray()));}catch(Exception exception){throw invalid();}}
    static String cursor(String binding,String position){return Base64.getUrlEncoder().withoutPadding().encodeToString((binding+"\n"+position).getBytes(StandardCharsets.UTF_8));}
    /**
     * A null or empty cursor returns null, meaning the first page. For example, cursor("abc","7")
     * decodes to "abc\n7", which returns "7" for binding "abc" and is rejected for any other
     * binding.
     */
    static String position(String cursor,String binding){if(cursor==null||cursor.isEmpty()){return null;}if(cursor.length()>8192){throw invalid();}try{String value=new String(Base64.getUrlDecoder().decode(cursor),StandardCharsets.UTF_8);if(!value.startsWith(binding+"\n")){throw invalid();}return value.substring(binding.length()+1);}catch(IllegalArgumentException exception){throw invalid();}}
    static DataSourceOperationException invalid(){return DataSourceOperationException.validation("候选查询参数无效，请重新选择");}
}
