/*
 * Checks stored batch and file ingestion snapshots against the source and storage profiles they
 * refer to, and turns accepted snapshots into SeaTunnel job definitions built as Jackson object
 * trees. The capability methods return a Capability that holds either success or the first failing
 * error code with its summary. The job builders expect a snapshot that already passed the matching
 * capability check: they re-check only part of it and throw IllegalArgumentException where a value
 * does not fit. Batch jobs read MySQL, SQL Server, Oracle, Dameng or Kingbase through a generated
 * SELECT and write to Doris over the MySQL JDBC driver or to Hive. File jobs read one JSON page
 * over HTTPS, or files from a shared directory, and write to Doris.
 */
package cn.bririro.datagov.integration.batchingestion;

import cn.bririro.common.json.utils.JsonUtils;
import cn.bririro.datagov.integration.api.DataCollectionIntegrationService.BatchExecutionSnapshot;
import cn.bririro.datagov.integration.api.DataCollectionIntegrationService.BatchFieldExecution;
import cn.bririro.datagov.integration.api.DataCollectionIntegrationService.FileExecutionSnapshot;
import cn.bririro.datagov.integration.api.DataCollectionIntegrationService.FileSchemaField;
import cn.bririro.datagov.integration.api.DataCollectionIntegrationService.StorageExecutionProfile;
import cn.bririro.datagov.integration.api.DataSourceView;
import cn.bririro.datagov.integration.api.NormalizedExternalStatus;
import cn.bririro.datagov.integration.api.datasource.BatchTextTypes;
import cn.bririro.datagov.integration.api.datasource.DataSourceObjects;
import cn.bririro.datagov.integration.datasource.DataSourceOracleProfile;
import cn.bririro.datagov.integration.secret.SecretRef;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import tools.jackson.databind.node.ObjectNode;

/**
 * Package-private, with no mutable state: apart from the record, the only fields are the compiled
 * patterns and the type set at the end, and every entry point is static.
 */
final class M3CollectionJobFactory {

    private M3CollectionJobFactory() {
    }

    /**
     * Keeps the pilot gate closed, so Oracle, Dameng and Kingbase sources that pass every other
     * check still come back as BATCH_SOURCE_NOT_VERIFIED.
     */
    static Capability batchCapability(DataSourceView source,
                                       long sourceRefId,
                                       long targetRefId,
                                       String sourceConnector,
                                       String targetConnector,
                                       BatchExecutionSnapshot snapshot,
                                       StorageExecutionProfile target) {
        return batchCapability(
                source,
                sourceRefId,
                targetRefId,
                sourceConnector,
                targetConnector,
                snapshot,
                target,
                false);
    }

    /**
     * Runs the checks in a fixed order and returns at the first failure, so a caller sees one code
     * at a time. The pilot gate is evaluated last, which means contract errors are reported before
     * the not-yet-opened status. The ref ids must equal the ids on the source view and the target
     * profile, which ties the snapshot to those exact resources.
     */
    static Capability batchCapability(DataSourceView source,
                                       long sourceRefId,
                                       long targetRefId,
                                       String sourceConnector,
                                       String targetConnector,
                                       BatchExecutionSnapshot snapshot,
                                       StorageExecutionProfile target,
                                       boolean pilotEnabled) {
        // Null checks come first because the later conditions unbox source.id() and dereference
        // snapshot and target.
        if (source == null || source.id() == null || source.id() != sourceRefId
                || snapshot == null || target == null || target.resourceId() != targetRefId) {
            return Capability.unsupported("BATCH_REFERENCE_INCOMPLETE", "批量任务源或目标Owner引用不完整");
        }
        // Type names are compared exactly, so a lower-case type is rejected rather than
        // normalised.
        boolean sqlServerSource = "SQLSERVER".equals(source.type());
        boolean mySqlSource = "MYSQL".equals(source.type());
        boolean oracleSource = "ORACLE".equals(source.type());
        boolean damengSource = "DAMENG".equals(source.type());
        boolean kingbaseSource = "KINGBASE".equals(source.type());
        // Because && binds tighter than ||, the last two conditions form one term. The source
        // connector must be JDBC for any type, or MYSQL only when the source itself is MySQL.
        // Every source must also use JDBC connectivity, BASIC authentication and a SUCCEEDED
        // status.
        if ((!mySqlSource && !sqlServerSource && !oracleSource && !damengSource && !kingbaseSource)
                || !"JDBC".equals(source.connectorType())
                || !"BASIC".equals(source.authType())
                || source.status() != NormalizedExternalStatus.SUCCEEDED
                || (!mySqlSource || !"MYSQL".equals(sourceConnector))
                && !"JDBC".equals(sourceConnector)) {
            return Capability.unsupported("BATCH_SOURCE_CONNECTOR_UNSUPPORTED", "当前数据源不支持此采集方式");
        }
        // The connector must also equal the profile's resource type, so a Doris profile cannot
        // back a Hive job or the reverse.
        if (!Set.of("DORIS", "HIVE").contains(targetConnector)
                || !targetConnector.equals(target.resourceType())) {
            return Capability.unsupported("BATCH_TARGET_CONNECTOR_UNSUPPORTED", "目标类型必须与Owner授权的Hive或Doris JDBC端点一致");
        }
        // Hive sinks need a thrift metastore address at this stage; the bucket URI and Hadoop
        // config path are only checked later, in batchJob.
        if ("HIVE".equals(targetConnector)
                && !validMetastoreUri(target.metastoreUri())) {
            return Capability.unsupported(
                    "BATCH_TARGET_HIVE_SINK_PROFILE_INCOMPLETE",
                    "Hive写入缺少已批准的Metastore地址，不能退回JDBC sink猜测执行");
        }
        // Only one shape is accepted: a FULL load with no incremental field, no partition field
        // and parallelism exactly 1.
        if (!"FULL".equals(snapshot.mode())
                || snapshot.incrementalField() != null
                || snapshot.partitionField() != null
                || snapshot.parallelism() != 1) {
            return Capability.unsupported("BATCH_EXECUTION_SHAPE_UNSUPPORTED", "当前真实适配仅支持单并行全量批次；缺少增量水位或并行边界时拒绝执行");
        }
        // With checkpointing on, the interval must be 10 to 86,400 seconds; with it off, any
        // interval is rejected, so the flag and the interval always agree.
        if (snapshot.checkpointEnabled()) {
            if (snapshot.checkpointIntervalSeconds() == null
                    || snapshot.checkpointIntervalSeconds() < 10
                    || snapshot.checkpointIntervalSeconds() > 86_400) {
                return Capability.unsupported("BATCH_CHECKPOINT_CONTRACT_INVALID", "checkpoint配置不完整");
            }
        } else if (snapshot.checkpointIntervalSeconds() != null) {
            return Capability.unsupported("BATCH_CHECKPOINT_CONTRACT_INVALID", "checkpoint配置不完整");
        }
        // Non-MySQL sources need a three-part name whose first part is the source database, as in
        // DB.SCHEMA.TABLE, and Dameng also needs the schema part to equal the database. MySQL
        // sources take one or two parts whose qualifier matches the database, ignoring case. The
        // target must have exactly two parts, with a qualifier that matches the profile's external
        // space, and there must be 1 to 500 mappings.
        if (!(sqlServerSource || oracleSource || damengSource || kingbaseSource
                ? scopedSchemaObject(snapshot.sourceObject(), source.databaseName(), damengSource)
                : validObject(snapshot.sourceObject())
                && objectScopeMatches(snapshot.sourceObject(), source.databaseName()))
                || !validObject(snapshot.targetObject())
                || !snapshot.targetObject().contains(".")
                || target.spaceId() == null
                || !objectScopeMatches(snapshot.targetObject(), target.externalSpaceId())
                || snapshot.mappings() == null
                || snapshot.mappings().isEmpty()
                || snapshot.mappings().size() > 500) {
            return Capability.unsupported("BATCH_EXECUTION_CONTRACT_INVALID", "批量执行对象、字段或访问profile不完整");
        }
        // Host, port range, an identifier-shaped database, non-null connection parameters, the
        // user and the secret reference are all checked here; batchJob later reads
        // connectionParameters() without a null check.
        if (!completeSource(source) || !completeTarget(target)) {
            return Capability.unsupported("BATCH_EXECUTION_CONTRACT_INVALID", "批量执行对象、字段或访问profile不完整");
        }
        // These sets enforce uniqueness across all mappings. Names are lower-cased with
        // Locale.ROOT, so Name and name count as duplicates.
        Set<String> sourceFields = new HashSet<>();
        Set<String> targetFields = new HashSet<>();
        Set<Integer> orders = new HashSet<>();
        // For SQL Server, Dameng and Kingbase these checks are the same ones the URL builders
        // repeat in batchJob, so an accepted profile builds its URL there without throwing.
        if (sqlServerSource && !validSqlServerTls(source)) {
            return Capability.unsupported("BATCH_SOURCE_TLS_INVALID", "SQL Server连接证书配置无效，请检查数据源");
        }
        if ((oracleSource || damengSource) && !validLogicalProfile(source, oracleSource)) {
            return Capability.unsupported("BATCH_SOURCE_PROFILE_INVALID", "来源连接参数不完整或暂不支持");
        }
        if (kingbaseSource && !validKingbaseProfile(source)) {
            return Capability.unsupported("BATCH_SOURCE_PROFILE_INVALID", "来源连接参数不完整或暂不支持");
        }
        // Non-MySQL sources must carry a native type tagged with their engine, such as
        // SQLSERVER:BINARY for SQL Server, and a missing or foreign tag is reported as
        // BATCH_SOURCE_TYPE_INCOMPLETE. MySQL gets a null prefix and skips this check.
        String expectedNativePrefix = sqlServerSource
                ? "SQLSERVER:"
                : oracleSource ? "ORACLE:" : damengSource ? "DAMENG:" : kingbaseSource ? "KINGBASE:" : null;
        for (BatchFieldExecution field : snapshot.mappings()) {
            if (expectedNativePrefix != null && (field == null
                    || field.sourceNativeType() == null || !field.sourceNativeType().startsWith(expectedNativePrefix))) {
                return Capability.unsupported("BATCH_SOURCE_TYPE_INCOMPLETE", "请重新读取当前数据源的字段结构");
            }
            // Each mapping needs valid and unique source and target identifiers, a unique order of
            // at least 1, and a known transform. The ternary is parenthesised, so a
            // DEFAULT_IF_NULL transform needs a literal of up to 512 characters with no control
            // characters, and every other transform must leave the default null.
            if (field == null
                    || !validIdentifier(field.sourceField())
                    || !validIdentifier(field.targetField())
                    || !sourceFields.add(field.sourceField().toLowerCase(Locale.ROOT))
                    || !targetFields.add(field.targetField().toLowerCase(Locale.ROOT))
                    || field.order() < 1
                    || !orders.add(field.order())
                    || !Set.of("NONE", "TRIM", "UPPER", "LOWER", "DEFAULT_IF_NULL").contains(field.transform())
                    || ("DEFAULT_IF_NULL".equals(field.transform())
                    ? !validLiteral(field.defaultValue()) : field.defaultValue() != null)
                    || !validFilter(field)) {
                return Capability.unsupported("BATCH_MAPPING_UNSUPPORTED", "字段映射包含当前适配不能安全生成的转换或过滤");
            }
            // Type normalisation is delegated to DataSourceObjects for the target engine, and its
            // own error code and summary are passed through unchanged.
            DataSourceObjects.MysqlTargetType conversion = normalizedType(field, target.resourceType());
            if (!conversion.supported()) {
                return Capability.unsupported(conversion.errorCode(), conversion.errorSummary());
            }
            // Binary carriers allow only the NONE transform and, optionally, an IS_NULL or
            // IS_NOT_NULL filter. The grouping of && inside || lets a field with no filter
            // operator pass.
            BatchTextTypes.Carrier carrier = textCarrier(field, "field");
            if (carrier != null && carrier.binary()
                    && (!"NONE".equals(field.transform())
                    || field.filterOperator() != null
                    && !Set.of("IS_NULL", "IS_NOT_NULL").contains(field.filterOperator()))) {
                return Capability.unsupported(
                        "BATCH_BINARY_TRANSFORM_UNSUPPORTED",
                        "二进制大对象支持完整采集和空值过滤；文本转换及内容过滤请使用源视图");
            }
            // The stored target type must match what normalisation produces now (see
            // sameDeclaration), and TRIM, UPPER or LOWER need a string SeaTunnel type.
            if (!sameDeclaration(conversion.targetType(), field.targetType())
                    || !validBatchTransform(field, conversion)) {
                return Capability.unsupported(
                        "MYSQL_TARGET_TYPE_MISMATCH",
                        "字段“" + field.sourceField() + "”的目标类型与规范化" + target.resourceType() + "映射不一致");
            }
        }
        // Orders are unique and at least 1, so checking that every value from 1 to n is present
        // proves they are exactly 1 to n. For three mappings with orders 1, 2 and 5, the loop
        // fails at 3.
        for (int expected = 1; expected <= snapshot.mappings().size(); expected++) {
            if (!orders.contains(expected)) {
                return Capability.unsupported("BATCH_MAPPING_UNSUPPORTED", "字段映射顺序必须连续且不可绕过Owner快照");
            }
        }
        // These source types pass full validation but are only reported as available when the
        // caller opts in.
        if ((oracleSource || damengSource || kingbaseSource) && !pilotEnabled) {
            return Capability.unsupported("BATCH_SOURCE_NOT_VERIFIED", "该数据源类型的采集暂未开放");
        }
        return Capability.available();
    }

    /**
     * Builds a job without Hive cluster settings; with a HIVE target, the null bucket URI fails
     * validHiveBucketUri and the call throws.
     */
    static ObjectNode batchJob(DataSourceView source, String sourcePassword,
                                StorageExecutionProfile target, String targetPassword,
                                BatchExecutionSnapshot snapshot) {
        return batchJob(source, sourcePassword, target, targetPassword, snapshot, null, null);
    }

    /**
     * Assembles the env, source, optional transform and sink sections for a snapshot that
     * batchCapability accepted. Both passwords are written into the tree as given, so the returned
     * node holds credentials. Type normalisation and the Hive sink settings are re-checked here;
     * several other contract breaks surface as IllegalArgumentException from the URL and SQL
     * helpers.
     */
    static ObjectNode batchJob(DataSourceView source, String sourcePassword,
                                StorageExecutionProfile target, String targetPassword,
                                BatchExecutionSnapshot snapshot,
                                String targetClusterUri,
                                String targetHadoopConfPath) {
        ObjectNode root = JsonUtils.getObjectMapper().createObjectNode();
        ObjectNode env = root.putObject("env");
        env.put("job.mode", "BATCH");
        // Parallelism comes straight from the snapshot, which batchCapability limits to 1.
        env.put("parallelism", snapshot.parallelism());
        // Seconds become milliseconds through a long multiply, so 60 gives 60000; the null test
        // guards the unboxing.
        if (snapshot.checkpointEnabled() && snapshot.checkpointIntervalSeconds() != null) {
            env.put("checkpoint.interval", snapshot.checkpointIntervalSeconds() * 1000L);
        }
        ObjectNode in = root.putArray("source").addObject();
        in.put("plugin_name", "Jdbc");
        boolean sqlServerSource = "SQLSERVER".equals(source.type());
        boolean oracleSource = "ORACLE".equals(source.type());
        boolean damengSource = "DAMENG".equals(source.type());
        boolean kingbaseSource = "KINGBASE".equals(source.type());
        // Each engine has its own URL builder, and the Oracle URL comes from
        // DataSourceOracleProfile. Only the MySQL branch appends time zone options here. useSsl
        // goes through Boolean.parseBoolean, so any value other than true (in any case) yields
        // false.
        in.put("url", oracleSource
                ? DataSourceOracleProfile.url(
                source.host(),
                source.port(),
                source.databaseName(),
                source.userName(),
                source.connectionParameters())
                : damengSource ? damengUrl(source) : kingbaseSource ? kingbaseUrl(source)
                : sqlServerSource ? sqlServerUrl(source)
                : mysqlUrl(source.host(), source.port(), source.databaseName(),
                Boolean.parseBoolean(source.connectionParameters().getOrDefault("useSsl", "false")))
                + "&forceConnectionTimeZoneToSession=true&preserveInstants=false");
        // Driver class and dialect follow the same engine order as the URL: Oracle, Dameng,
        // Kingbase, SQL Server, then MySQL as the fallback.
        in.put("driver", oracleSource
                ? "oracle.jdbc.OracleDriver" : damengSource ? "dm.jdbc.driver.DmDriver"
                : kingbaseSource ? "com.kingbase8.Driver" : sqlServerSource
                ? "com.microsoft.sqlserver.jdbc.SQLServerDriver" : "com.mysql.cj.jdbc.Driver");
        in.put("user", source.userName());
        in.put("password", sourcePassword);
        in.put("dialect", oracleSource ? "oracle" : damengSource ? "Dameng"
                : kingbaseSource ? "KingBase" : sqlServerSource ? "sqlserver" : "mysql");
        // int_type_narrowing is set only for MySQL sources, while decimal narrowing is turned off
        // for all of them.
        if (!sqlServerSource && !oracleSource && !damengSource && !kingbaseSource) {
            in.put("int_type_narrowing", true);
        }
        in.put("decimal_type_narrowing", false);
        // Oracle, Dameng and Kingbase share the double-quoted logical path in selectSql.
        in.put("query", selectSql(
                snapshot, sqlServerSource, oracleSource || damengSource || kingbaseSource, source.databaseName()));
        // The declared source schema is keyed by target field name because selectSql aliases every
        // projection to its target field.
        ObjectNode fields = in.putObject("schema").putObject("fields");
        // Computed before the loop because it decides both whether a transform stage is added and
        // which table the sink reads.
        boolean binaryCarrier = snapshot.mappings().stream()
                .anyMatch(field -> {
                    BatchTextTypes.Carrier carrier = textCarrier(field, "field");
                    return carrier != null && carrier.binary();
                });
        for (BatchFieldExecution field : snapshot.mappings()) {
            DataSourceObjects.MysqlTargetType conversion = normalizedType(field, target.resourceType());
            // Repeats the type normalisation, so a snapshot whose stored target type no longer
            // matches throws instead of producing a job with mismatched columns.
            if (!conversion.supported() || !sameDeclaration(conversion.targetType(), field.targetType())) {
                throw new IllegalArgumentException("MYSQL_TARGET_TYPE_MISMATCH");
            }
            BatchTextTypes.Carrier carrier = textCarrier(field, "field");
            // Binary carriers are declared as bytes in the source schema, and every other field
            // uses its normalised SeaTunnel type.
            fields.put(field.targetField(), carrier != null && carrier.binary()
                    ? "bytes" : conversion.seaTunnelType());
        }
        // When any column is binary, the source output is named batch_source. An Sql transform
        // then re-selects every column in mapping order into batch_encoded, wrapping binary
        // columns in RAWTOHEX, and the sink reads from batch_encoded. For columns a and b where
        // only b is binary, the query is SELECT `a`, RAWTOHEX(`b`) AS `b` FROM batch_source.
        if (binaryCarrier) {
            in.put("result_table_name", "batch_source");
            ObjectNode transform = root.putArray("transform").addObject();
            transform.put("plugin_name", "Sql");
            transform.put("source_table_name", "batch_source");
            transform.put("result_table_name", "batch_encoded");
            transform.put("query", "SELECT " + snapshot.mappings().stream()
                    .map(field -> {
                        String alias = quoteIdentifier(field.targetField());
                        BatchTextTypes.Carrier carrier = textCarrier(field, alias);
                        return carrier != null && carrier.binary()
                                ? "RAWTOHEX(" + alias + ") AS " + alias : alias;
                    })
                    .collect(Collectors.joining(", "))
                    + " FROM batch_source");
        }
        ObjectNode sink = root.putArray("sink").addObject();
        if (binaryCarrier) {
            sink.put("source_table_name", "batch_encoded");
        }
        // The target passed batchCapability as a two-part name, so objectParts returns its own
        // database and table, and the external space id is not used.
        String[] targetParts = objectParts(snapshot.targetObject(), target.externalSpaceId());
        boolean hiveTarget = "HIVE".equals(target.resourceType());
        // Hive sinks need the metastore URI, an s3a bucket URI and an absolute Hadoop config path;
        // the last two are not part of the capability check and are validated only here.
        if (hiveTarget) {
            if (!validMetastoreUri(target.metastoreUri())
                    || !validHiveBucketUri(targetClusterUri)
                    || !validHiveHadoopConfPath(targetHadoopConfPath)) {
                throw new IllegalArgumentException(
                        "BATCH_TARGET_HIVE_SINK_PROFILE_INCOMPLETE");
            }
            sink.put("plugin_name", "Hive");
            sink.put("table_name", targetParts[0] + "." + targetParts[1]);
            sink.put("metastore_uri", target.metastoreUri());
            ObjectNode clusterConfig = sink.putObject("hive.hadoop.conf");
            clusterConfig.put("bucket", targetClusterUri);
            sink.put("hive.hadoop.conf-path", targetHadoopConfPath);
        } else {
            // The other accepted target type, Doris, is written through the MySQL JDBC driver.
            // Strict insert is requested as a session variable on the URL, and the sink SQL is
            // generated by the connector from the table name.
            sink.put("plugin_name", "Jdbc");
            sink.put("url", mysqlUrl(target.endpointHost(), target.endpointPort(), targetParts[0], target.tlsEnabled())
                    + "&forceConnectionTimeZoneToSession=true&preserveInstants=false"
                    + "&sessionVariables=enable_insert_strict=true");
            sink.put("driver", "com.mysql.cj.jdbc.Driver");
            sink.put("user", target.serviceAccount());
            sink.put("password", targetPassword);
            sink.put("database", targetParts[0]);
            sink.put("table", targetParts[1]);
            sink.put("generate_sink_sql", true);
            sink.put("support_upsert_by_insert_only", true);
        }
        // Both sink kinds ask to fail when the target table is missing and to append data.
        sink.put("schema_save_mode", "ERROR_WHEN_SCHEMA_NOT_EXIST");
        sink.put("data_save_mode", "APPEND_DATA");
        return root;
    }

    /**
     * Only Doris targets are accepted for file ingestion, and the snapshot's resource and space
     * ids must be non-null and equal to those of the profile they are checked against.
     */
    static Capability fileCapability(FileExecutionSnapshot snapshot, StorageExecutionProfile target) {
        if (snapshot == null || target == null || snapshot.targetStorageResourceId() == null
                || snapshot.targetStorageSpaceId() == null || target.spaceId() == null
                || snapshot.targetStorageResourceId() != target.resourceId()
                || !snapshot.targetStorageSpaceId().equals(target.spaceId())) {
            return Capability.unsupported("FILE_TARGET_REFERENCE_INCOMPLETE", "文件接入目标Owner引用不完整");
        }
        // Schemas are limited to 1 to 200 fields. The target object may have one or two parts, and
        // a qualifier must match the external space.
        if (!"DORIS".equals(target.resourceType()) || !completeTarget(target)
                || !validObject(snapshot.targetObject())
                || !objectScopeMatches(snapshot.targetObject(), target.externalSpaceId())
                || snapshot.schema() == null || snapshot.schema().isEmpty() || snapshot.schema().size() > 200) {
            return Capability.unsupported("FILE_EXECUTION_CONTRACT_INVALID", "文件目标或字段结构不完整");
        }
        // The HTTP path accepts only Bearer auth, page-size paging with exactly one page, a rate
        // limit of 1 to 10,000 per minute and a single JSON format. It forbids the cursor,
        // incremental marker and relative path fields. The optional response content field must be
        // a JSON path such as $.data[*], and the && grouping lets a null content field pass.
        if ("API_SAAS".equals(snapshot.sourceType())) {
            if (!"GENERIC_HTTPS_JSON".equals(snapshot.apiConnector())
                    || !"BEARER".equals(snapshot.authMode())
                    || !"PAGE_SIZE".equals(snapshot.paginationMode())
                    || snapshot.maxPages() == null || snapshot.maxPages() != 1
                    || snapshot.rateLimitPerMinute() == null
                    || snapshot.rateLimitPerMinute() < 1 || snapshot.rateLimitPerMinute() > 10_000
                    || snapshot.cursorResponseField() != null
                    || snapshot.incrementalMarker() != null
                    || snapshot.relativePath() != null
                    || snapshot.formats() == null || snapshot.formats().size() != 1
                    || !snapshot.formats().contains("JSON")
                    || !validIdentifier(snapshot.paginationField())
                    || !validReference(snapshot.sourceRef())
                    || !validSecretRef(snapshot.secretRef())
                    || snapshot.responseContentField() != null
                    && !JSON_PATH.matcher(snapshot.responseContentField()).matches()
                    || snapshot.endpoint() == null) {
                return Capability.unsupported("FILE_SOURCE_CONNECTOR_UNSUPPORTED",
                        "当前真实HTTP适配仅支持Bearer、单页Page/Size和JSON；其他分页不提前宣称可执行");
            }
            return fileSchemaCapability(snapshot, "HTTP");
        }
        // A shared directory source must leave every HTTP field null. It needs a local source
        // reference, a relative path, a file name pattern, a size limit from 1 byte to 1 TiB
        // (1,099,511,627,776 bytes) and exactly one format, CSV or JSON.
        if ("SHARED_DIRECTORY".equals(snapshot.sourceType())) {
            if (snapshot.apiConnector() != null || snapshot.endpoint() != null
                    || snapshot.authMode() != null || snapshot.secretRef() != null
                    || snapshot.paginationMode() != null || snapshot.paginationField() != null
                    || snapshot.cursorResponseField() != null || snapshot.maxPages() != null
                    || snapshot.rateLimitPerMinute() != null || snapshot.incrementalMarker() != null
                    || snapshot.responseContentField() != null
                    || !validLocalSourceReference(snapshot.sourceRef())
                    || !validRelativePath(snapshot.relativePath())
                    || !validFilePattern(snapshot.fileNamePattern())
                    || snapshot.maximumFileSizeBytes() == null
                    || snapshot.maximumFileSizeBytes() < 1
                    || snapshot.maximumFileSizeBytes() > 1024L * 1024L * 1024L * 1024L
                    || snapshot.formats() == null || snapshot.formats().size() != 1
                    || !snapshot.formats().contains("CSV")
                    && !snapshot.formats().contains("JSON")) {
                return Capability.unsupported("FILE_LOCAL_SOURCE_CONTRACT_INVALID",
                        "共享目录仅支持固定sourceRef、相对路径、单一CSV或JSON且不得携带凭据/API字段");
            }
            return fileSchemaCapability(snapshot, "LocalFile");
        }
        // Any other source type, including null, is reported as unsupported.
        return Capability.unsupported("FILE_SOURCE_CONNECTOR_UNSUPPORTED", "当前真实文件闭环仅支持API/SaaS JSON和DataGov专属共享目录CSV/JSON");
    }

    /**
     * Both file connectors share these rules: each field maps to the same name, uses a type from
     * HTTP_TYPES after parameters are stripped, is not nullable, and has a unique order and a
     * case-insensitively unique name. The connector argument only changes the summary text.
     */
    private static Capability fileSchemaCapability(FileExecutionSnapshot snapshot, String connector) {
        Set<String> names = new HashSet<>();
        Set<Integer> orders = new HashSet<>();
        for (FileSchemaField field : snapshot.schema()) {
            if (field == null || !validIdentifier(field.sourceField())
                    || !field.sourceField().equals(field.targetField())
                    || !HTTP_TYPES.contains(baseType(field.fieldType()))
                    || field.nullable()
                    || field.order() < 1
                    || !orders.add(field.order())
                    || !names.add(field.sourceField().toLowerCase(Locale.ROOT))) {
                return Capability.unsupported("FILE_SCHEMA_UNSUPPORTED", connector + "字段必须为连续、非空、唯一同名映射和SeaTunnel 2.3.13已支持的结构类型");
            }
        }
        // Same contiguity argument as for batch mappings: unique orders of at least 1 that cover 1
        // to n must be exactly 1 to n.
        for (int expected = 1; expected <= snapshot.schema().size(); expected++) {
            if (!orders.contains(expected)) {
                return Capability.unsupported("FILE_SCHEMA_UNSUPPORTED", connector + "字段顺序必须连续且不可绕过Owner快照");
            }
        }
        return Capability.available();
    }

    /**
     * Expects a snapshot that passed fileCapability. The caller supplies either a bearer
     * credential for API sources or an absolute resolved path for shared directories, never both.
     * Parallelism is fixed at 1, and the credential and target password are written into the
     * returned tree.
     */
    static ObjectNode fileJob(FileExecutionSnapshot snapshot, String sourceCredential,
                               String sourcePath, StorageExecutionProfile target, String targetPassword) {
        ObjectNode root = JsonUtils.getObjectMapper().createObjectNode();
        root.putObject("env").put("job.mode", "BATCH").put("parallelism", 1);
        ObjectNode in = root.putArray("source").addObject();
        if ("API_SAAS".equals(snapshot.sourceType())) {
            // The credential and path are not part of the snapshot, so fileCapability cannot cover
            // them and they are checked here.
            if (sourceCredential == null || sourceCredential.isBlank() || sourcePath != null) {
                throw new IllegalArgumentException("invalid HTTP source material");
            }
            in.put("plugin_name", "Http");
            in.put("url", snapshot.endpoint());
            in.put("method", "GET");
            in.put("format", "json");
            in.put("connect_timeout_ms", 5000);
            in.put("socket_timeout_ms", 30000);
            in.putObject("headers").put("Authorization", "Bearer " + sourceCredential);
            if (snapshot.responseContentField() != null) {
                in.put("content_field", snapshot.responseContentField());
            }
        } else if ("SHARED_DIRECTORY".equals(snapshot.sourceType())) {
            // The resolved path must be absolute and free of control characters; the snapshot's
            // relative path is not read here, only the caller's result.
            if (sourceCredential != null || sourcePath == null
                    || !sourcePath.startsWith("/")
                    || sourcePath.chars().anyMatch(Character::isISOControl)) {
                throw new IllegalArgumentException("invalid controlled file path");
            }
            // The single approved format is lower-cased into the connector's format name, so CSV
            // becomes csv, and CSV files are read with a header line.
            String localFormat = snapshot.formats().getFirst().toLowerCase(Locale.ROOT);
            in.put("plugin_name", "LocalFile");
            in.put("path", sourcePath);
            in.put("file_format_type", localFormat);
            // The file name glob becomes an anchored regex; see globRegex.
            in.put("file_filter_pattern", globRegex(snapshot.fileNamePattern()));
            if ("csv".equals(localFormat)) {
                in.put("csv_use_header_line", true);
            }
        } else {
            throw new IllegalArgumentException("unsupported file source");
        }
        // The source schema uses source field names, which fileCapability required to equal the
        // target names, so no renaming stage is needed.
        ObjectNode sourceFields = in.putObject("schema").putObject("fields");
        for (FileSchemaField field : snapshot.schema()) {
            sourceFields.put(field.sourceField(), seaTunnelType(field.fieldType()));
        }
        // The page field is sent as a fixed parameter with value 1, and paging is set to a single
        // page starting at 1, which matches the one-page limit in fileCapability.
        if ("API_SAAS".equals(snapshot.sourceType())) {
            in.putObject("params").put(snapshot.paginationField(), "1");
            ObjectNode paging = in.putObject("pageing");
            paging.put("page_type", "PageNumber");
            paging.put("page_field", snapshot.paginationField());
            paging.put("start_page_number", 1);
            paging.put("total_page_size", 1);
            paging.put("batch_size", 100);
            paging.put("use_placeholder_replacement", false);
            in.put("keep_page_param_as_http_param", true);
        }
        // Unlike the batch sink, this path allows a one-part target, which takes the profile's
        // external space id as its database.
        String[] targetParts = objectParts(snapshot.targetObject(), target.externalSpaceId());
        ObjectNode sink = root.putArray("sink").addObject();
        sink.put("plugin_name", "Jdbc");
        sink.put("url", mysqlUrl(target.endpointHost(), target.endpointPort(), targetParts[0], target.tlsEnabled()));
        sink.put("driver", "com.mysql.cj.jdbc.Driver");
        sink.put("user", target.serviceAccount());
        sink.put("password", targetPassword);
        sink.put("database", targetParts[0]);
        sink.put("table", targetParts[1]);
        sink.put("generate_sink_sql", true);
        return root;
    }

    /**
     * Builds the source query with one projection per mapping in list order, each aliased to its
     * target field, plus an AND-joined WHERE when any field has a filter. Quoting depends on the
     * engine: square brackets for SQL Server, double quotes for Oracle, Dameng and Kingbase, and
     * backticks for MySQL, each after an identifier check.
     */
    private static String selectSql(BatchExecutionSnapshot snapshot,
                                    boolean sqlServerSource,
                                    boolean logicalSource,
                                    String logicalDatabase) {
        List<String> projections = new ArrayList<>();
        List<String> filters = new ArrayList<>();
        // MySQL treats backslash as an escape character inside string literals
        boolean mysqlSource = !sqlServerSource && !logicalSource;
        for (BatchFieldExecution field : snapshot.mappings()) {
            String source = sqlServerSource
                    ? "[" + checkedIdentifier(field.sourceField()) + "]"
                    : logicalSource
                    ? oracleIdentifier(field.sourceField()) : quoteIdentifier(field.sourceField());
            // The trailing parenthesised part is removed before matching, so
            // SQLSERVER:DATETIME2(7) matches SQLSERVER:DATETIME2. A missing native type becomes
            // the empty string and matches no case.
            String nativeType = field.sourceNativeType() == null ? ""
                    : field.sourceNativeType().toUpperCase(Locale.ROOT).replaceAll("\\(.*\\)$", "").trim();
            // When a text carrier applies, its expression replaces the column reference and takes
            // precedence over the per-type conversions below.
            BatchTextTypes.Carrier carrier = textCarrier(field, source);
            if (carrier != null) {
                source = carrier.expression();
            } else if (sqlServerSource) {
                // Listed SQL Server types are converted to varchar text, and CONVERT style 2
                // renders binary as hex digits without a 0x prefix. DATETIME2 is converted only at
                // scale 7 and is otherwise read as it is.
                source = switch (nativeType) {
                    case "SQLSERVER:BINARY", "SQLSERVER:VARBINARY", "SQLSERVER:TIMESTAMP", "SQLSERVER:ROWVERSION" ->
                            "CONVERT(varchar(max)," + source + ",2)";
                    case "SQLSERVER:UNIQUEIDENTIFIER" -> "CONVERT(varchar(36)," + source + ")";
                    case "SQLSERVER:TIME" -> "CONVERT(varchar(16)," + source + ",126)";
                    case "SQLSERVER:DATETIMEOFFSET" -> "CONVERT(varchar(34)," + source + ",121)";
                    case "SQLSERVER:DATETIME2" -> Integer.valueOf(7).equals(field.sourceScale())
                            ? "CONVERT(varchar(27)," + source + ",126)"
                            : source;
                    default -> source;
                };
            } else if (logicalSource && Set.of("DAMENG:BINARY", "DAMENG:VARBINARY", "DAMENG:RAW").contains(nativeType)) {
                source = "RAWTOHEX(" + source + ")";
            }
            // The transform wraps the converted expression. SQL Server uses LTRIM(RTRIM()) for
            // TRIM and prefixes default literals with N so they are national strings.
            String expression = switch (field.transform()) {
                case "TRIM" -> sqlServerSource ? "LTRIM(RTRIM(" + source + "))" : "TRIM(" + source + ")";
                case "UPPER" -> "UPPER(" + source + ")";
                case "LOWER" -> "LOWER(" + source + ")";
                case "DEFAULT_IF_NULL" -> "COALESCE(" + source + "," + (sqlServerSource ? "N" : "")
                        + literal(field.defaultValue(), mysqlSource) + ")";
                default -> source;
            };
            projections.add(expression + " AS " + (sqlServerSource
                    ? "[" + checkedIdentifier(field.targetField()) + "]"
                    : logicalSource ? oracleIdentifier(field.targetField()) : quoteIdentifier(field.targetField())));
            // Filters compare against the converted expression, not the transformed one, so a TRIM
            // field with EQUALS 'a' tests the untrimmed value.
            if (field.filterOperator() != null) {
                filters.add(filter(source, field, sqlServerSource, mysqlSource));
            }
        }
        String base;
        // SQL Server keeps all three parts of database.schema.table in brackets. The logical
        // engines check that the first part is the source database and then drop it, so DB.HR.EMP
        // becomes "HR"."EMP".
        if (sqlServerSource) {
            base = String.join(".", java.util.Arrays.stream(snapshot.sourceObject().split("\\.", -1))
                    .map(part -> "[" + checkedIdentifier(part) + "]").toList());
        } else if (logicalSource) {
            String[] parts = snapshot.sourceObject().split("\\.", -1);
            if (parts.length != 3 || !parts[0].equals(logicalDatabase)) {
                throw new IllegalArgumentException("invalid logical source scope");
            }
            base = oracleIdentifier(parts[1]) + "." + oracleIdentifier(parts[2]);
        } else {
            base = quoteObject(snapshot.sourceObject());
        }
        // For a MySQL mapping id to id with the filter IN ('1','2') and source object db.t, and no
        // text carrier, this yields SELECT `id` AS `id` FROM `db`.`t` WHERE `id` IN ('1','2').
        String sql = "SELECT " + String.join(", ", projections) + " FROM " + base;
        return filters.isEmpty() ? sql : sql + " WHERE " + String.join(" AND ", filters);
    }

    /**
     * Renders one predicate for a field, and its values must already satisfy validFilter: the
     * single-value cases read the first element and BETWEEN reads two. nationalStrings adds an N
     * prefix to each literal, and backslashEscapes doubles backslashes for MySQL.
     */
    private static String filter(String expression, BatchFieldExecution field, boolean nationalStrings,
                                 boolean backslashEscapes) {
        List<String> values = field.filterValues() == null ? List.of() : field.filterValues();
        return switch (field.filterOperator()) {
            case "EQUALS" -> expression + "=" + (nationalStrings ? "N" : "") + literal(values.getFirst(), backslashEscapes);
            case "NOT_EQUALS" -> expression + "<>" + (nationalStrings ? "N" : "") + literal(values.getFirst(), backslashEscapes);
            case "GREATER_THAN" -> expression + ">" + (nationalStrings ? "N" : "") + literal(values.getFirst(), backslashEscapes);
            case "GREATER_OR_EQUALS" -> expression + ">=" + (nationalStrings ? "N" : "") + literal(values.getFirst(), backslashEscapes);
            case "LESS_THAN" -> expression + "<" + (nationalStrings ? "N" : "") + literal(values.getFirst(), backslashEscapes);
            case "LESS_OR_EQUALS" -> expression + "<=" + (nationalStrings ? "N" : "") + literal(values.getFirst(), backslashEscapes);
            // IN and NOT_IN join every value with commas, giving col IN ('a','b').
            case "IN", "NOT_IN" -> {
                String joined = String.join(",", values.stream()
                        .map(value -> (nationalStrings ? "N" : "") + literal(value, backslashEscapes)).toList());
                yield expression + ("IN".equals(field.filterOperator()) ? " IN (" : " NOT IN (") + joined + ")";
            }
            case "BETWEEN" ->
                    expression + " BETWEEN " + (nationalStrings ? "N" : "") + literal(values.get(0), backslashEscapes)
                            + " AND " + (nationalStrings ? "N" : "") + literal(values.get(1), backslashEscapes);
            case "IS_NULL" -> expression + " IS NULL";
            case "IS_NOT_NULL" -> expression + " IS NOT NULL";
            default -> throw new IllegalArgumentException("unsupported filter");
        };
    }

    /**
     * Accepts a filter only when its operator is known and the value count fits it: none for the
     * null tests, exactly two for BETWEEN, 1 to 100 for IN and NOT_IN, and exactly one otherwise.
     * Each value must be non-null and at most 256 characters. With no operator, the values must be
     * absent or empty.
     */
    private static boolean validFilter(BatchFieldExecution field) {
        List<String> values = field.filterValues() == null ? List.of() : field.filterValues();
        if (field.filterOperator() == null) {
            return values.isEmpty();
        }
        if (!Set.of(
                "EQUALS", "NOT_EQUALS",
                "GREATER_THAN", "GREATER_OR_EQUALS",
                "LESS_THAN", "LESS_OR_EQUALS",
                "IN", "NOT_IN", "BETWEEN",
                "IS_NULL", "IS_NOT_NULL").contains(field.filterOperator())) {
            return false;
        }
        int size = values.size();
        if (values.stream().anyMatch(value -> value == null || value.length() > 256)) {
            return false;
        }
        return switch (field.filterOperator()) {
            case "IS_NULL", "IS_NOT_NULL" -> size == 0;
            case "BETWEEN" -> size == 2;
            case "IN", "NOT_IN" -> size >= 1 && size <= 100;
            default -> size == 1;
        };
    }

    /**
     * Falls back to the generic source type when no native type is stored. The engine is chosen
     * with Enum.valueOf, which throws IllegalArgumentException for any name that is not an exact
     * constant.
     */
    private static DataSourceObjects.MysqlTargetType normalizedType(
            BatchFieldExecution field, String targetResourceType) {
        String nativeType = field.sourceNativeType() == null ? field.sourceType() : field.sourceNativeType();
        return DataSourceObjects.mysqlTargetType(new DataSourceObjects.Column(
                field.sourceField(), field.sourceType(), field.order(), null, false,
                nativeType, field.sourcePrecision(), field.sourceScale(), field.sourceOctetLength(), null),
                DataSourceObjects.TargetEngine.valueOf(targetResourceType));
    }

    /**
     * Wraps the mapping in a Column and passes the identifier through to BatchTextTypes.carrier;
     * selectSql uses the returned expression in place of the column. Callers that only read
     * binary() pass the placeholder "field".
     */
    private static BatchTextTypes.Carrier textCarrier(BatchFieldExecution field, String qualifiedIdentifier) {
        DataSourceObjects.Column column = new DataSourceObjects.Column(
                field.sourceField(), field.sourceType(), field.order(), null, false,
                field.sourceNativeType(), field.sourcePrecision(), field.sourceScale(),
                field.sourceOctetLength());
        return BatchTextTypes.carrier(column, qualifiedIdentifier);
    }

    /**
     * NONE and DEFAULT_IF_NULL are allowed for every type; TRIM, UPPER and LOWER are allowed only
     * when the field maps to the SeaTunnel string type.
     */
    private static boolean validBatchTransform(
            BatchFieldExecution field, DataSourceObjects.MysqlTargetType conversion) {
        if ("NONE".equals(field.transform()) || "DEFAULT_IF_NULL".equals(field.transform())) {
            return true;
        }
        return "string".equals(conversion.seaTunnelType())
                && Set.of("TRIM", "UPPER", "LOWER").contains(field.transform());
    }

    /**
     * Compares declarations ignoring case and spaces, so varchar(20) equals VARCHAR (20). When
     * either side is a DATETIME or TIMESTAMP type, the stored type may carry an equal or greater
     * precision than the normalised one, as reported by DataSourceObjects.temporalPrecision. A
     * negative normalised precision fails.
     */
    private static boolean sameDeclaration(String expected, String actual) {
        if (expected == null || actual == null) {
            return false;
        }
        String left = expected.toUpperCase(Locale.ROOT).replace(" ", "");
        String right = actual.toUpperCase(Locale.ROOT).replace(" ", "");
        int sourcePrecision = DataSourceObjects.temporalPrecision(left);
        int targetPrecision = DataSourceObjects.temporalPrecision(right);
        if (left.startsWith("DATETIME") || left.startsWith("TIMESTAMP")
                || right.startsWith("DATETIME") || right.startsWith("TIMESTAMP")) {
            return sourcePrecision >= 0 && targetPrecision >= sourcePrecision;
        }
        return left.equals(right);
    }

    /**
     * Accepts a thrift URI of at most 320 characters with a valid host and an explicit port in
     * range; a missing port reads as -1 and fails. Path, query, fragment and user info must be
     * absent. Bad syntax from URI.create becomes false.
     */
    private static boolean validMetastoreUri(String value) {
        if (value == null || value.length() > 320 || value.chars().anyMatch(Character::isISOControl)) {
            return false;
        }
        try {
            java.net.URI uri = java.net.URI.create(value);
            return "thrift".equals(uri.getScheme())
                    && validHost(uri.getHost())
                    && uri.getPort() > 0 && uri.getPort() <= 65535
                    && (uri.getPath() == null || uri.getPath().isEmpty())
                    && uri.getRawQuery() == null
                    && uri.getFragment() == null
                    && uri.getUserInfo() == null;
        } catch (IllegalArgumentException exception) {
            return false;
        }
    }

    /**
     * Accepts an s3a URI of at most 80 characters whose host is a lower-case bucket name of 2 to
     * 63 characters. It must have no port, no path beyond a single slash, and no query, fragment
     * or user info.
     */
    private static boolean validHiveBucketUri(String value) {
        if (value == null || value.length() > 80
                || value.chars().anyMatch(Character::isISOControl)) {
            return false;
        }
        try {
            java.net.URI uri = java.net.URI.create(value);
            return "s3a".equals(uri.getScheme())
                    && uri.getHost() != null
                    && uri.getHost().matches("[a-z0-9][a-z0-9.-]{1,62}")
                    && uri.getPort() == -1
                    && (uri.getPath() == null || uri.getPath().isEmpty() || "/".equals(uri.getPath()))
                    && uri.getRawQuery() == null
                    && uri.getFragment() == null
                    && uri.getUserInfo() == null;
        } catch (IllegalArgumentException exception) {
            return false;
        }
    }

    /**
     * Requires an absolute path of up to 160 characters made of letters, digits, dot, underscore,
     * slash and hyphen, with no doubled slash and no .. sequence.
     */
    private static boolean validHiveHadoopConfPath(String value) {
        return value != null
                && value.length() <= 160
                && value.matches("/[A-Za-z0-9._/-]+")
                && !value.contains("//")
                && !value.contains("..");
    }

    /**
     * Used for every source engine and called again inside the SQL Server, Dameng and Kingbase URL
     * builders.
     */
    private static boolean completeSource(DataSourceView source) {
        return validHost(source.host()) && source.port() > 0 && source.port() <= 65_535
                && validIdentifier(source.databaseName()) && source.connectionParameters() != null
                && source.userName() != null && !source.userName().isBlank()
                && validSecretRef(source.secretRef());
    }

    /**
     * Splits with limit -1 so empty parts are kept and then rejected by validIdentifier. With
     * database SALES, SALES.dbo.ORDERS passes while SALES..ORDERS and OTHER.dbo.ORDERS fail. With
     * requireSchema set, the middle part must also equal the database.
     */
    private static boolean scopedSchemaObject(String value, String database, boolean requireSchema) {
        if (value == null || database == null) {
            return false;
        }
        String[] parts = value.split("\\.", -1);
        return parts.length == 3 && parts[0].equals(database)
                && (!requireSchema || parts[1].equals(database))
                && java.util.Arrays.stream(parts).allMatch(M3CollectionJobFactory::validIdentifier);
    }

    /**
     * Turns any runtime failure of the Oracle validator or the Dameng URL builder into false; the
     * Dameng URL is built only for its checks and then discarded.
     */
    private static boolean validLogicalProfile(DataSourceView source, boolean oracle) {
        try {
            if (oracle) {
                DataSourceOracleProfile.validate(
                        source.host(), source.port(), source.databaseName(), source.userName(),
                        source.connectionParameters());
            } else {
                damengUrl(source);
            }
            return true;
        } catch (RuntimeException unavailable) {
            return false;
        }
    }

    /**
     * Throws rather than returning false because it is called while SQL text is being built, so a
     * bad name stops the build.
     */
    private static String checkedIdentifier(String value) {
        if (!validIdentifier(value)) {
            throw new IllegalArgumentException("invalid identifier");
        }
        return value;
    }

    /**
     * Quoted identifiers are case-sensitive in Oracle, so the stored name must match the catalog's
     * case exactly.
     */
    private static String oracleIdentifier(String value) {
        return "\"" + checkedIdentifier(value) + "\"";
    }

    /**
     * Both flags default to false and must be exactly true or false. Trusting the server
     * certificate is allowed only with encryption on: false/false, true/false and true/true
     * (encrypt/trust) pass, and false/true fails.
     */
    private static boolean validSqlServerTls(DataSourceView source) {
        if (source.connectionParameters() == null) {
            return false;
        }
        String encrypt = source.connectionParameters().getOrDefault("useSsl", "false");
        String trustCertificate = source.connectionParameters().getOrDefault("trustServerCertificate", "false");
        return Set.of("true", "false").contains(encrypt)
                && Set.of("true", "false").contains(trustCertificate)
                && (!"true".equals(trustCertificate)
                        || "true".equals(encrypt));
    }

    /**
     * Repeats the profile checks before building the URL. The URL turns integrated security off,
     * sets short login, socket and query timeouts, and disables connection retries.
     */
    private static String sqlServerUrl(DataSourceView source) {
        if (!completeSource(source) || !validSqlServerTls(source)) {
            throw new IllegalArgumentException("invalid SQL Server profile");
        }
        return "jdbc:sqlserver://" + source.host() + ":" + source.port()
                + ";databaseName=" + source.databaseName()
                + ";encrypt=" + source.connectionParameters().getOrDefault("useSsl", "false")
                + ";trustServerCertificate=" + source.connectionParameters().getOrDefault(
                        "trustServerCertificate", "false")
                + ";integratedSecurity=false"
                + ";loginTimeout=5"
                + ";socketTimeout=30000"
                + ";queryTimeout=30"
                + ";cancelQueryTimeout=5"
                + ";connectRetryCount=0";
    }

    /**
     * Dameng needs a database name that starts with a letter and has at most 64 characters. It
     * allows only connectTimeoutMs and useSsl as parameters, and useSsl only as false. The timeout
     * defaults to 5000 ms, must lie in 1000 to 30000, and is used for both the connect and socket
     * timeouts.
     */
    private static String damengUrl(DataSourceView source) {
        if (!completeSource(source) || !source.databaseName().matches("[A-Za-z][A-Za-z0-9_]{0,63}")) {
            throw new IllegalArgumentException("invalid Dameng profile");
        }
        Map<String, String> parameters = source.connectionParameters();
        if (!Set.of("connectTimeoutMs", "useSsl")
                .containsAll(parameters.keySet())
                || parameters.containsKey("useSsl")
                && !"false".equals(parameters.get("useSsl"))) {
            throw new IllegalArgumentException("invalid Dameng transport");
        }
        int timeout = 5000;
        if (parameters.containsKey("connectTimeoutMs")) {
            try {
                timeout = Integer.parseInt(parameters.get("connectTimeoutMs"));
            } catch (RuntimeException malformed) {
                throw new IllegalArgumentException("invalid Dameng timeout");
            }
            if (timeout < 1000
                    || timeout > 30000) {
                throw new IllegalArgumentException("invalid Dameng timeout");
            }
        }
        return "jdbc:dm://" + source.host() + ":" + source.port()
                + "/" + source.databaseName()
                + "?connectTimeout=" + timeout + "&socketTimeout=" + timeout;
    }

    /**
     * Builds the Kingbase URL only to see whether it throws.
     */
    private static boolean validKingbaseProfile(DataSourceView source) {
        try {
            kingbaseUrl(source);
            return true;
        } catch (RuntimeException unavailable) {
            return false;
        }
    }

    /**
     * Allows the same two parameters as Dameng but also accepts useSsl=true, which selects
     * sslmode=verify-full; false or an absent value gives disable.
     */
    private static String kingbaseUrl(DataSourceView source) {
        if (!completeSource(source)) {
            throw new IllegalArgumentException("invalid Kingbase profile");
        }
        Map<String, String> parameters = source.connectionParameters();
        if (!Set.of("connectTimeoutMs", "useSsl").containsAll(parameters.keySet())
                || !Set.of("true", "false")
                        .contains(parameters.getOrDefault("useSsl", "false"))) {
            throw new IllegalArgumentException("invalid Kingbase transport");
        }
        int timeoutMs = 5000;
        if (parameters.containsKey("connectTimeoutMs")) {
            try {
                timeoutMs = Integer.parseInt(parameters.get("connectTimeoutMs"));
            } catch (RuntimeException malformed) {
                throw new IllegalArgumentException("invalid Kingbase timeout");
            }
            if (timeoutMs < 1000
                    || timeoutMs > 30000) {
                throw new IllegalArgumentException("invalid Kingbase timeout");
            }
        }
        // The URL carries whole seconds, rounded up from milliseconds: 5000 gives 5 and 1500 gives
        // 2.
        int timeoutSeconds = (timeoutMs + 999) / 1000;
        return "jdbc:kingbase8://" + source.host() + ":" + source.port()
                + "/" + source.databaseName()
                + "?sslmode=" + ("true".equals(parameters.get("useSsl"))
                        ? "verify-full" : "disable")
                + "&connectTimeout=" + timeoutSeconds
                + "&socketTimeout=" + timeoutSeconds;
    }

    /**
     * Target counterpart of completeSource. The database comes from the object name, so only the
     * endpoint, service account and secret reference are checked.
     */
    private static boolean completeTarget(StorageExecutionProfile target) {
        return validHost(target.endpointHost()) && target.endpointPort() > 0
                && target.endpointPort() <= 65_535 && target.serviceAccount() != null
                && !target.serviceAccount().isBlank() && validSecretRef(target.secretRef());
    }

    /**
     * IDENTIFIER allows at most 128 characters: a letter or underscore first, then letters,
     * digits, underscore or dollar.
     */
    private static boolean validIdentifier(String value) {
        return value != null && IDENTIFIER.matcher(value).matches();
    }

    /**
     * OBJECT is one identifier or two joined by a single dot, so three-part names never match.
     */
    private static boolean validObject(String value) {
        return value != null && OBJECT.matcher(value).matches();
    }

    /**
     * The identifier pattern contains no backtick, so a quoted name cannot end the quoting early.
     */
    private static String quoteIdentifier(String value) {
        if (!validIdentifier(value)) {
            throw new IllegalArgumentException("invalid identifier");
        }
        return "`" + value + "`";
    }

    /**
     * validObject limits the split to one or two parts, and each part is then checked and
     * backtick-quoted.
     */
    private static String quoteObject(String value) {
        if (!validObject(value)) {
            throw new IllegalArgumentException("invalid object");
        }
        return String.join(".", java.util.Arrays.stream(value.split("\\."))
                .map(M3CollectionJobFactory::quoteIdentifier).toList());
    }

    /**
     * Single quotes are doubled, so O'Brien becomes 'O''Brien'. For MySQL, backslashes are doubled
     * first. A null value or one over 512 characters throws.
     */
    private static String literal(String value, boolean backslashEscapes) {
        if (value == null || value.length() > 512) {
            throw new IllegalArgumentException("invalid literal");
        }
        String escaped = backslashEscapes ? value.replace("\\", "\\\\") : value;
        return "'" + escaped.replace("'", "''") + "'";
    }

    /**
     * Two-part names are returned as database and table. A one-part name uses the given database,
     * so orders with database dw gives dw and orders.
     */
    private static String[] objectParts(String value, String databaseName) {
        if (!validObject(value)) {
            throw new IllegalArgumentException("invalid target object");
        }
        String[] parts = value.split("\\.");
        if (parts.length == 2) {
            return parts;
        }
        if (!validIdentifier(databaseName)) {
            throw new IllegalArgumentException("target database is missing");
        }
        return new String[]{databaseName, parts[0]};
    }

    /**
     * One-part names always match, and a two-part name's qualifier must equal the external space,
     * ignoring case. An invalid external space fails even for one-part names.
     */
    private static boolean objectScopeMatches(String value, String externalSpaceId) {
        if (!validObject(value) || !validIdentifier(externalSpaceId)) {
            return false;
        }
        String[] parts = value.split("\\.");
        return parts.length == 1 || parts[0].equalsIgnoreCase(externalSpaceId);
    }

    /**
     * Host names may use letters, digits, dots and hyphens, up to 253 characters, with no leading,
     * trailing or doubled dot.
     */
    private static boolean validHost(String value) {
        return value != null && value.matches("[A-Za-z0-9.-]{1,253}") && !value.startsWith(".")
                && !value.endsWith(".") && !value.contains("..");
    }

    /**
     * References are 3 to 255 characters from letters, digits and . _ : / -, without a ..
     * sequence.
     */
    private static boolean validReference(String value) {
        return value != null && REFERENCE.matcher(value).matches() && !value.contains("..")
                && !value.contains("@");
    }

    /**
     * Local source references follow the same idea without slashes, and are limited to 3 to 128
     * characters.
     */
    private static boolean validLocalSourceReference(String value) {
        return value != null && LOCAL_SOURCE_REFERENCE.matcher(value).matches()
                && !value.contains("..");
    }

    /**
     * Rejects absolute, home-relative, backslash, URL-style and drive-letter paths. Splitting with
     * -1 keeps empty segments, so reports/daily passes while reports//daily, ./x and a/../b fail.
     */
    private static boolean validRelativePath(String value) {
        if (value == null || value.isBlank() || value.length() > 512 || value.startsWith("/")
                || value.startsWith("~") || value.contains("\\") || value.contains("://")
                || value.matches("^[A-Za-z]:.*")) {
            return false;
        }
        for (String part : value.split("/", -1)) {
            if (part.isBlank() || ".".equals(part) || "..".equals(part)) {
                return false;
            }
        }
        return true;
    }

    /**
     * File name patterns use letters, digits, . _ * ? ( ), space and hyphen, up to 128 characters
     * and without a .. sequence.
     */
    private static boolean validFilePattern(String value) {
        return value != null && LOCAL_FILE_PATTERN.matcher(value).matches()
                && !value.contains("..");
    }

    /**
     * Converts the glob into an anchored regex: * becomes .*, ? becomes ., and every other
     * character is quoted on its own, so dots and parentheses match literally. a*.csv gives ^, the
     * quoted a, .*, the quoted characters of .csv, then $.
     */
    private static String globRegex(String value) {
        if (!validFilePattern(value)) {
            throw new IllegalArgumentException("invalid file pattern");
        }
        StringBuilder output = new StringBuilder("^");
        for (char character : value.toCharArray()) {
            if (character == '*') {
                output.append(".*");
            } else if (character == '?') {
                output.append('.');
            } else {
                output.append(Pattern.quote(String.valueOf(character)));
            }
        }
        return output.append('$').toString();
    }

    /**
     * A reference is valid when SecretRef's constructor accepts it. Only IllegalArgumentException
     * counts as invalid; other exceptions propagate.
     */
    private static boolean validSecretRef(String value) {
        try {
            new SecretRef(value);
            return true;
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    /**
     * Default values must be at most 512 characters with no control characters; quotes are escaped
     * later by literal.
     */
    private static boolean validLiteral(String value) {
        return value != null && value.length() <= 512
                && value.chars().noneMatch(Character::isISOControl);
    }

    /**
     * Builds the MySQL-protocol URL used for MySQL sources and Doris sinks, with SSL as given,
     * connect and socket timeouts of 5 and 30 seconds, and UTC as the server time zone. Callers
     * append further options with &.
     */
    private static String mysqlUrl(String host, int port, String database, boolean useSsl) {
        if (host == null || !host.matches("[A-Za-z0-9.-]{1,253}") || port < 1 || port > 65_535
                || !validIdentifier(database)) {
            throw new IllegalArgumentException("invalid JDBC profile");
        }
        return "jdbc:mysql://" + host + ":" + port + "/" + database
                + "?useSSL=" + useSsl + "&connectTimeout=5000&socketTimeout=30000"
                + "&serverTimezone=UTC";
    }

    /**
     * Maps the trimmed, upper-cased, parameter-free type to SeaTunnel's lower-case name. Anything
     * outside HTTP_TYPES throws, and fileCapability rules that out in advance.
     */
    private static String seaTunnelType(String fieldType) {
        return switch (baseType(fieldType)) {
            case "STRING" -> "string";
            case "BOOLEAN" -> "boolean";
            case "TINYINT" -> "tinyint";
            case "SMALLINT" -> "smallint";
            case "INT" -> "int";
            case "BIGINT" -> "bigint";
            case "FLOAT" -> "float";
            case "DOUBLE" -> "double";
            case "BYTES" -> "bytes";
            case "DATE" -> "date";
            case "TIMESTAMP" -> "timestamp";
            default -> throw new IllegalArgumentException("unsupported schema type");
        };
    }

    /**
     * Trims, upper-cases and cuts at the first parenthesis, so ' decimal(10,2)' gives DECIMAL.
     * Null gives the empty string, which matches no allowed type.
     */
    private static String baseType(String value) {
        if (value == null) {
            return "";
        }
        String normalized = value.trim().toUpperCase(Locale.ROOT);
        int parameter = normalized.indexOf('(');
        return parameter < 0 ? normalized : normalized.substring(0, parameter);
    }

    /**
     * Result of a capability check: supported with a null code and summary, or unsupported with a
     * machine code and a user-facing summary.
     */
    record Capability(boolean supported, String errorCode, String errorSummary) {
        static Capability available() {
            return new Capability(true, null, null);
        }

        static Capability unsupported(String code, String summary) {
            return new Capability(false, code, summary);
        }
    }

    private static final Pattern IDENTIFIER =
            Pattern.compile("[A-Za-z_][A-Za-z0-9_$]{0,127}");
    private static final Pattern OBJECT =
            Pattern.compile("[A-Za-z_][A-Za-z0-9_$]{0,127}(?:\\.[A-Za-z_][A-Za-z0-9_$]{0,127})?");
    /**
     * Accepts $ followed by up to 16 segments, each .name (hyphens allowed) or [*], such as
     * $.data[*].
     */
    private static final Pattern JSON_PATH =
            Pattern.compile("\\$(?:\\.[A-Za-z_][A-Za-z0-9_-]*|\\[\\*]){0,16}");
    private static final Pattern REFERENCE =
            Pattern.compile("[A-Za-z0-9._:/-]{3,255}");
    private static final Pattern LOCAL_SOURCE_REFERENCE =
            Pattern.compile("[A-Za-z0-9._:-]{3,128}");
    private static final Pattern LOCAL_FILE_PATTERN =
            Pattern.compile("[A-Za-z0-9._*?() -]{1,128}");
    /**
     * Allowed schema types for both HTTP and LocalFile sources, matched against the output of
     * baseType.
     */
    private static final Set<String> HTTP_TYPES = Set.of(
            "STRING", "BOOLEAN", "TINYINT", "SMALLINT", "INT", "BIGINT",
            "FLOAT", "DOUBLE", "BYTES", "DATE", "TIMESTAMP");
}
