/*
 * Holds a fixed table of page-assistance scenarios and checks caller input against it before
 * anything else uses that input. Each Page carries a permission string, a reference path with
 * optional fixed reference values, a guidance text and a list of typed Fields parsed from a
 * compact definition string. Callers look up a page with require, then pass the page to reference
 * to build a "pageId/value" key and to validate to check the context map. The table is built once
 * during static initialisation and never changes afterwards. Every rejection is thrown as the
 * exception built by PageAssistException.invalid.
 */
package cn.bririro.datagov.integration.aiassistant;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component so the lookup in require can be injected; all other members are
 * static and can be called without an instance.
 */
@Component
final class PageAssistCatalog {

	/**
	 * After parsing by page, kind is one of N, T, B, TEXT or CODE; values is empty except for
	 * CODE, where it lists every accepted code.
	 */
	record Field(String key, String label, String kind, List<String> values) {
	}

	/**
	 * referenceValues lists the non-numeric references a page accepts besides numeric or UUID ids,
	 * and fields defines which context keys validate lets through.
	 */
	record Page(
			String id,
			String title,
			String permission,
			String referencePath,
			List<String> referenceValues,
			String guidance,
			List<Field> fields) {
	}

	/**
	 * Shared code set behind every field declared with kind S. distinct() removes codes that
	 * appear twice in the text, such as OFFLINE, so the list has no repeats. It must stay declared
	 * above PAGES: page() reads it while PAGES is initialised, and a field declared later would
	 * still be null at that point.
	 */
	private static final List<String> STATES =
			Arrays.stream(("PENDING,RUNNING,SUCCEEDED,FAILED,CANCELED,CANCELLED,PAUSED,UNKNOWN,UNSUPPORTED,AVAILABLE,"
					+ "UNAVAILABLE,NOT_ENABLED,NOT_CONFIGURED,PLATFORM_ONLY,ENABLED,DISABLED,ACTIVE,INACTIVE,"
					+ "DRAFT,READY,SUBMITTED,COMPLETE,COMPLETED,INCOMPLETE,VERIFIED,UNVERIFIED,REGISTERED,"
					+ "REGISTERED_ONLY,APPLIED,DELETED,PUBLISHED,UNPUBLISHED,OFFLINE,DEPRECATED,ARCHIVED,OPEN,"
					+ "CLOSED,RESOLVED,PROCESSING,IN_PROGRESS,ASSIGNED,PENDING_REVIEW,REVIEWING,REVIEWED,APPROVED,"
					+ "REJECTED,NEEDS_MATERIAL,VALID,INVALID,PASS,FAIL,PASSED,ATTENTION,CRITICAL,HEALTHY,STALE,"
					+ "ONLINE,OFFLINE,KNOWN,NOT_CHECKED,NOT_TESTED,UNCONFIRMED,CONFIRMED,CREATED,DETECTED,"
					+ "REMEDIATING,VERIFYING,VALIDATING,VALIDATED,WAITING,SKIPPED,RETRYING,CANCEL_REQUESTED,"
					+ "STOPPED,EXPIRED,PARTIAL,PARTIALLY_SUCCEEDED,CURRENT,TESTING,OK,ERROR,UNREACHABLE,BLOCKED,"
					+ "NEW,UNDER_REVIEW,UNDER_REMEDIATION,PENDING_VERIFICATION").split(","))
					.distinct().toList();
	/**
	 * Accepts either a decimal id of 1 to 19 digits with no leading zero, such as 42, or a
	 * hyphenated UUID in 8-4-4-4-12 hex groups. It rejects 0, negative numbers and padded values
	 * like 007.
	 */
	private static final Pattern ID = Pattern.compile(
			"(?:[1-9][0-9]{0,18}|[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12})");
	/**
	 * Optional minus sign, an integer part of at most 20 digits with no leading zero, and up to 12
	 * decimal places. Exponent forms are not accepted, so "1.0E10" fails.
	 */
	private static final Pattern NUMBER =
			Pattern.compile("-?(?:0|[1-9][0-9]{0,19})(?:\\.[0-9]{1,12})?");

	/**
	 * Page ids are distinct, so the search in require matches at most one entry. The single ';' in
	 * each definition string separates fields, and commas inside the kind part list that field's
	 * codes.
	 */
	private static final List<Page> PAGES = List.of(
			page("P01", "数据源连接", "aixun:integration:data-source:view", "id", "",
					"解释当前配置所绑定的最近已完成平台连接测试及各维度。测试结果只对应所标时间，不保证当前仍连通；"
							+ "CONFIG_CHANGED表示原结果已失效，NO_TEST/TEST_NOT_AVAILABLE无可引用测试。"
							+ "错误码是原适配器分类，UNCLASSIFIED不能推断网络、账号或驱动根因。"
							+ "区分数据源账号拒绝与SeaTunnel服务主体拒绝，不索要地址、密码，不自动测试或改配置。",
					"type:数据库类型:MYSQL,MARIADB,POSTGRESQL,DORIS,HIVE,DAMENG,SQLSERVER,ORACLE;"
							+ "status:连接测试状态:S;version:版本:N;lastTestedAt:最近测试:T;"
							+ "credentialConfigured:已配置凭据:B;testEvidence:测试依据:RECORDED_TEST,CONFIG_CHANGED,NO_TEST,TEST_NOT_AVAILABLE;"
							+ "testId:原测试编号:N;testStartedAt:原测试开始:T;testCompletedAt:原测试完成:T;"
							+ "retryCount:原测试重试次数:N;connectivity:连通维度:VERIFIED,FAILED,UNKNOWN,UNSUPPORTED;"
							+ "accountPermission:账号权限维度:VERIFIED,FAILED,UNKNOWN,UNSUPPORTED;versionCheck:版本维度:VERIFIED,FAILED,UNKNOWN,UNSUPPORTED;"
							+ "compatibility:兼容维度:VERIFIED,FAILED,UNKNOWN,UNSUPPORTED;"
							+ "testErrorCode:原适配器错误分类:NONE,UNCLASSIFIED,DATA_SOURCE_DATABASE_NOT_FOUND,"
							+ "DATA_SOURCE_ACCOUNT_REJECTED,DATA_SOURCE_SELECT_PERMISSION_DENIED,"
							+ "DATA_SOURCE_UNREACHABLE,DATA_SOURCE_SECURITY_NEGOTIATION_FAILED,"
							+ "DATA_SOURCE_INCOMPATIBLE,DATA_SOURCE_URL_INVALID,DATA_SOURCE_TEST_UNKNOWN,"
							+ "DATA_SOURCE_CONNECTION_TEST_FAILED,DATA_SOURCE_CONNECTOR_UNSUPPORTED,"
							+ "DATA_SOURCE_CREDENTIAL_UNAVAILABLE,SEATUNNEL_ADAPTER_DISABLED,SEATUNNEL_AUTH_REJECTED,"
							+ "SEATUNNEL_REQUEST_REJECTED,SEATUNNEL_UNAVAILABLE,SEATUNNEL_CREDENTIAL_UNAVAILABLE,"
							+ "SEATUNNEL_POLL_TIMEOUT,ADAPTER_EXCEPTION"),
			page("P02", "采集节点", "aixun:integration:collection-node:view", "id", "",
					"区分登记状态与实际心跳；仅给登记、授权、能力检查建议，不安装节点、不执行Shell。",
					"platformStatus:平台状态:S;observationStatus:观测状态:S;observationStale:观测已过期:B;"
							+ "declaredRole:声明角色:MASTER,WORKER;lastObservedAt:最后观测:T;version:版本:N"),
			page("P03", "外部组件", "aixun:integration:external-entry:view", "componentKey",
					"openmetadata,seatunnel,dolphinscheduler,doris,hive",
					"区分可打开、未配置和平台内使用；没有健康观测就不能宣称组件正常。",
					"availabilityStatus:可用状态:S;launchable:允许打开:B"),
			page("P04", "AI 服务配置", "aixun:ai:provider:query", "referenceId", "AI_PROVIDER",
					"解释用户正在查看的非秘密配置快照，不是已保存或已验证结果；不要要求或输出地址、凭据。",
					"enabled:当前表单开放状态:B;secretConfigured:已配置凭据:B;timeoutSeconds:超时秒数:N;"
							+ "privateEndpointCount:已授权私有地址数量:N;publicEndpointsAllowed:允许公网:B"),
			page("P06", "链路运行", "aixun:dataops:golden-chain:view", "runId", "",
					"依据实际运行状态指出待查的链路阶段；没有终态不能判定验收成功。",
					"status:运行状态:S;createdAt:创建时间:T;startedAt:开始时间:T;completedAt:完成时间:T"),
			page("P09", "批作业", "aixun:dataops:batch-job:view", "jobId", "",
					"解释定义、验证、提交和引擎运行的区别；恢复操作必须回原业务页明确确认。",
					"status:作业状态:S;version:版本:N;updatedAt:更新时间:T"),
			page("P13", "存储资源", "aixun:dataops:storage-resource:view", "resourceId", "",
					"解释选定资源及确切容量观察。所有字节/百分比都是所标时间的历史观测；FRESH仅指采集当时，不能声称现在容量足够。"
							+ "PARTIAL各维度独立，失败/过期/旧协议数值保持未知；增长值仅对应已绑定前次观察，不能外推预测。不自动探测、扩容或修改配额。",
					"resourceType:资源类型:DORIS,HIVE;telemetryStatus:遥测状态:S;lastObservedAt:最后观测:T;"
							+ "enabled:启用:B;version:版本:N;snapshotId:观察编号:N;snapshotStatus:本次观察状态:S;"
							+ "snapshotObservedAt:本次观察时间:T;windowStart:观察窗口起点:T;"
							+ "previousSnapshotId:前次比较观察:N;dimension:观察维度:CAPACITY,GROWTH,HOT,FRAGMENTATION,USAGE;"
							+ "metricStatus:维度状态:SUCCEEDED,FAILED,UNKNOWN;"
							+ "freshnessAtObservation:采集当时新鲜度:FRESH,STALE,UNKNOWN;dimensionObservedAt:维度观测时间:T;"
							+ "availability:数值依据:OBSERVED,NOT_OBSERVED,LEGACY_UNCONFIRMED,METRIC_UNAVAILABLE,STALE_OBSERVATION,INVALID_OBSERVATION;"
							+ "totalBytes:观测总量（字节）:N;usedBytes:观测已用（字节）:N;availableBytes:观测可用（字节）:N;"
							+ "valueBytes:观测维度值（字节）:N;valuePercent:观测比例（百分比）:N"),
			page("P20", "任务实例", "aixun:dataops:task-log:view", "runId", "",
					"解释选定运行的状态与时间线；本次未提供日志正文，不能声称已读日志或定位具体错误。",
					"status:实例状态:S;source:运行来源:SCHEDULING,BATCH_INGESTION,FILE_INGESTION,M2_GOLDEN;"
							+ "startedAt:开始时间:T;completedAt:完成时间:T;updatedAt:更新时间:T"),
			page("P21", "运行指标", "aixun:dataops:operations-dashboard:view", "capability",
					"COLLECTION,DEVELOPMENT,QUALITY,METRIC,EXCHANGE,LIFECYCLE",
					"只解释当前选定能力与时间窗的真实指标；空值代表未知，不得按0或正常处理。",
					"state:观测状态:S;metrics.runCount:运行数:N;metrics.failedCount:失败数:N;"
							+ "metrics.backlogCount:积压数:N;metrics.latencySampleCount:时延样本数:N;"
							+ "metrics.averageLatencyMs:平均时延毫秒:N;metrics.successRate:成功率:N;"
							+ "metrics.throughputPerHour:每小时吞吐:N;startedFrom:时间窗开始:T;"
							+ "startedTo:时间窗结束:T;calculatedAt:计算时间:T"),
			page("P22", "运行告警", "aixun:dataops:alert-event:view", "eventId", "",
					"给出待核对项和处置顺序；没有阈值/日志不可编造根因，不自动关闭或发送通知。",
					"status:告警状态:S;severity:严重性:LOW,MEDIUM,HIGH,CRITICAL,INFO,WARNING,ERROR;"
							+ "occurrenceCount:发生次数:N;lastOccurredAt:最近发生:T;version:版本:N"),
			page("P23", "链路指标快照", "aixun:dataops:chain-metric:view", "snapshotId", "",
					"基于完整度与样本数提出瓶颈假设；相关性不是因果，不给无证据优化百分比。",
					"state:观测状态:S;observedAt:观测时间:T;truncated:数据截断:B;"
							+ "metrics.runCount:运行数:N;metrics.failedCount:失败数:N;metrics.backlogCount:积压数:N;"
							+ "metrics.latency.sampleCount:时延样本数:N;metrics.latency.averageMs:平均时延毫秒:N;"
							+ "metrics.throughputPerHour:每小时吞吐:N;metrics.errorRate:错误率:N;"
							+ "query.startedFrom:时间窗开始:T;query.startedTo:时间窗结束:T"),
			page("P25", "元数据扫描", "aixun:governance:metadata-ingestion:view", "connectorId", "",
					"CONNECTOR_ONLY只解释连接器；SELECTED_RUN只解释明确选中的历史运行及冻结范围。"
							+ "包含/排除数量不说明某张表是否匹配，具体模式须人工核对原策略；增量仅为配置声明。"
							+ "原运行记录时间不是当前外部探测。BOUND_JOB为同组织、运行、pipeline和来源版本精确绑定的本地任务，"
							+ "NO_BOUND_JOB不补造旧外部证据。暂存结构不等于已发布；只有COMPLETE_SCAN_PUBLISHED确认完整扫描和一致发布数量。"
							+ "PREVIOUS_CATALOG_RETAINED表示未确认扫描没有替换旧目录，不证明旧数据现在有效或旧目录一定非空。"
							+ "固定错误类OTHER_RECORDED_ERROR不能推断根因。空值保持未知，不执行同步、重试或删除。",
					"status:连接器状态:S;version:连接器版本:N;updatedAt:连接器更新时间:T;"
							+ "sourceDataSourceVersion:当前来源版本:N;selectionState:本次选择:CONNECTOR_ONLY,SELECTED_RUN;"
							+ "runId:原运行编号:N;runStatus:原运行状态:S;runUpdatedAt:原运行记录时间:T;"
							+ "runStartedAt:原运行开始:T;runFinishedAt:原运行结束:T;runAssetCount:原运行资产计数:N;"
							+ "runLineageCount:原运行血缘计数:N;scopeSnapshotSha:冻结范围所属快照摘要:TEXT;"
							+ "runSourceVersion:冻结来源版本:N;declaredIncremental:声明增量:B;"
							+ "databaseIncludes:数据库包含模式数量:N;databaseExcludes:数据库排除模式数量:N;"
							+ "schemaIncludes:模式包含规则数量:N;schemaExcludes:模式排除规则数量:N;"
							+ "tableIncludes:表包含模式数量:N;tableExcludes:表排除模式数量:N;"
							+ "nativeEvidence:本地任务依据:BOUND_JOB,NO_BOUND_JOB;nativeState:本地任务持久状态:PREPARED,SUBMITTED,PENDING,RUNNING,SUCCEEDED,FAILED,UNKNOWN;"
							+ "catalogComplete:已遍历完整目录:B;stagedTables:已暂存结构数:N;"
							+ "publishedTables:原任务已发布结构数:N;errorCategory:原运行错误类别:NONE,METADATA_SCAN_UNCONFIRMED,OTHER_RECORDED_ERROR;"
							+ "nativeErrorCategory:本地任务错误类别:NONE,METADATA_SCAN_UNCONFIRMED,OTHER_RECORDED_ERROR;"
							+ "catalogOutcome:本地目录结果:NOT_RECORDED,PREVIOUS_CATALOG_RETAINED,COMPLETE_SCAN_PUBLISHED,NOT_CONFIRMED"),
			page("P27", "元数据关系快照", "aixun:governance:metadata-relation:view", "rootExternalId", "",
					"解释当前已保存快照中责任、数据域、分类、术语、质量与血缘关系的实际计数和缺口；截断快照的零计数不能证明关系不存在。"
							+ "未提供具体端点名称，不编造关系对象，不自动更新或导入关系。",
					"rootType:根对象类型:TABLE,DATABASE_SCHEMA,DATABASE,PIPELINE,DASHBOARD;nodeCount:节点数量:N;"
							+ "edgeCount:关系数量:N;truncated:快照截断:B;observedAt:观测时间:T;"
							+ "ownerRelations:责任关系数量:N;domainRelations:数据域关系数量:N;"
							+ "classificationRelations:分类关系数量:N;termRelations:术语关系数量:N;"
							+ "lineageRelations:血缘关系数量:N;qualityRelations:质量关系数量:N"),
			page("P28", "元数据血缘", "aixun:governance:metadata-lineage:view", "externalId", "",
					"仅对已加载血缘快照说明覆盖和影响分析方法；没有路径证据时不得编造上下游对象或字段级链路。",
					"entityType:实体类型:TABLE,PIPELINE,DASHBOARD;updatedAt:更新时间:T;"
							+ "nodeCount:已观测节点数:N;edgeCount:已观测边数:N;fieldMappingCount:字段映射数量:N;"
							+ "truncated:快照截断:B;upstreamDepth:上游深度:N;downstreamDepth:下游深度:N"),
			page("P29", "元数据完整度", "aixun:governance:metadata-quality:view", "item.externalId", "",
					"按真实完整度缺口排序；完整度不是业务数据正确性或合规认证。",
					"item.externalVersion:目录版本:N;quality.version:治理版本:N;"
							+ "quality.claimState:认领状态:UNCLAIMED,CLAIMED,CONFIRMED;"
							+ "quality.checkState:检查状态:NOT_CHECKED,COMPLETE,INCOMPLETE;"
							+ "quality.completenessScore:完整度评分:N;"
							+ "quality.requiredAttributesComplete:必填属性完整:B;quality.ownerComplete:责任完整:B;"
							+ "quality.descriptionComplete:描述完整:B;quality.labelsComplete:标签完整:B;"
							+ "quality.relationsComplete:关系完整:B;quality.checkedAt:检查时间:T"),
			page("P30", "数据画像任务", "aixun:governance:data-profile:view", "requestId", "",
					"只解释画像任务状态与重试建议；本次没有列分布或样本，不推断质量阈值。",
					"status:任务状态:S;latestAttemptNo:尝试次数:N;updateTime:更新时间:T"),
			page("P31", "资产盘点", "aixun:governance:asset-inventory:view", "taskId", "",
					"解释盘点、发现、差异确认阶段；不能列出未引用的资产或认定所有资产已盘完。",
					"status:盘点状态:S;version:版本:N;createTime:创建时间:T;updateTime:更新时间:T"),
			page("P33", "资产详情", "aixun:governance:asset-detail:view", "assetDetailId", "",
					"解释当前资产记录状态和需要查看的责任/质量/血缘证据；不能补造缺失Owner或服务依赖。",
					"status:资产状态:S;version:版本:N;createTime:创建时间:T;updateTime:更新时间:T"),
			page("P34", "资产生命周期", "aixun:governance:asset-lifecycle:view", "lifecycleId", "",
					"列出变更/归档前需核对的引用和恢复条件；没有使用证据不能建议自动下线。",
					"status:生命周期状态:S;version:版本:N;createTime:创建时间:T;updateTime:更新时间:T"),
			page("P35", "资产合规审查", "aixun:governance:asset-compliance:view", "id", "",
					"材料数量不代表有效性；解释当前审查阶段和缺口核对，不输出合规通过或认证结论。",
					"status:审查状态:S;version:版本:N;updatedAt:更新时间:T;materials.length:已附材料数量:N"),
			page("P42", "标准运营", "aixun:governance:standard-operation:view", "operationId", "",
					"解释推行和复核步骤；发布状态不是落标覆盖或执行成功。",
					"status:运营状态:S;version:版本:N;updateTime:更新时间:T"),
			page("P52", "架构审查", "aixun:governance:architecture-governance:view", "proposalId", "",
					"引用原检查批次和检查项ID解释登记方案按登记规则执行的结果。CHECK_ITEM是原检查及原策略重核一致；"
							+ "PROPOSAL_ONLY没有检查依据。NOT_VERIFIED表示外部真实源模型及规则来源未核验，"
							+ "不能将登记SHA或声明字段当作已集成的真实源。PASS也可能是非必需规则缺少输入，需结合required和checkReason说明。"
							+ "不代审批人作结论，不自动添加意见、执行检查或批准。",
					"status:方案状态:S;version:版本:N;proposalType:方案类型:NEW,CHANGE;updateTime:更新时间:T;"
							+ "selectionState:本次选择:PROPOSAL_ONLY,CHECK_ITEM;sourceVerification:外部来源验证:NOT_VERIFIED;"
							+ "checkRunId:原检查批次:N;checkItemId:原检查项:N;ruleSnapshotId:原规则快照:N;"
							+ "checkedAt:检查时间:T;overallStatus:同批总体检查:PASS,FAIL,UNKNOWN;ruleCode:规则编码:TEXT;"
							+ "ruleType:规则类型:NAMING,LAYERING,DATA_TYPE,COMMON_FIELD,SECURITY;required:必需规则:B;"
							+ "checkStatus:本项结果:PASS,FAIL,UNKNOWN;expectedValue:登记规则期望:TEXT;"
							+ "checkReason:原检查原因:TEXT;declaredValue:方案声明值:TEXT;"
							+ "declaredListCount:方案声明条目数:N;missingExpectedValues:声明列表中缺少的要求:TEXT;"
							+ "passCount:同批通过项:N;failCount:同批失败项:N;unknownCount:同批未知项:N"),
			page("P55", "质量问题", "aixun:governance:quality-issue:view", "issueId", "",
					"按状态和时限给处理顺序；没有失败明细或影响证据不可发明根因或责任人。",
					"status:问题状态:S;severity:严重性:LOW,MEDIUM,HIGH,CRITICAL,INFO,WARNING,ERROR;"
							+ "version:版本:N;dueAt:截止时间:T;createTime:创建时间:T"),
			page("P56", "质量整改", "aixun:governance:quality-remediation:view", "planId", "",
					"区分整改计划、实际修复、复检和关闭；仅有计划状态不能说数据已修好。",
					"status:整改状态:S;version:版本:N;dueDate:计划截止:T;updateTime:更新时间:T"),
			page("P57", "异常检测", "aixun:governance:anomaly-detection:view", "detectionId", "",
					"解释当前检测配置和所需历史样本；没有观测/判定结果不能断言已经存在异常。",
					"status:规则状态:S;version:版本:N;thresholdStrategy:阈值策略:FIXED,BASELINE;updateTime:更新时间:T"),
			page("P58", "根因分析", "aixun:governance:root-cause:view", "analysisId", "",
					"区分假设、证据、人工确认；未引用路径和变更证据不得把相关性标成根因。",
					"status:分析状态:S;version:版本:N;createTime:创建时间:T;updateTime:更新时间:T"),
			page("P62", "安全事件", "aixun:governance:security-incident:view", "incidentId", "",
					"EVENT_ONLY是当前事件登记信息；TIMELINE_RECORD只解释明确选中的平台时间线记录，不能编造其他处置步骤。"
							+ "recordedAt是平台写入时间，发生、发现和来源时间均为登记值，不能称设备观测或据此计算处置耗时。PROVIDED只证明登记来源材料存在，不代表外部来源已核验。"
							+ "RESOLVE表示登记修复，VERIFY表示平台复核步骤，CLOSE表示平台关闭，不能宣称外部风险已消除。"
							+ "RESPONSE_NOTIFY只登记待投递通知，不证明已发送或送达；其他响应动作也不证明外部设备执行成功。"
							+ "只给证据保留、范围核对、人工复核建议，不自动响应、通知、封号、整改、删除证据或关闭事件。",
					"status:当前事件状态:OPEN,ASSIGNED,PROCESSING,RESOLVED,VERIFIED,CLOSED;"
							+ "severity:严重性:LOW,MEDIUM,HIGH,CRITICAL;version:事件版本:N;"
							+ "discoveredAt:登记发现时间:T;updateTime:事件更新时间:T;occurredAt:登记发生时间:T;"
							+ "registeredSourceTime:登记来源时间:T;"
							+ "sourceType:登记来源类型:MANUAL,ALERT_EVENT,SECURITY_POLICY,EXPORT_AUDIT;"
							+ "sourceEvidenceStatus:来源材料登记:PROVIDED,UNKNOWN;"
							+ "selectionState:本次选择:EVENT_ONLY,TIMELINE_RECORD;timelineId:所选平台记录编号:N;"
							+ "targetType:所选记录对象:INCIDENT,REMEDIATION;targetId:所选记录对象编号:N;"
							+ "actionType:平台登记动作:CREATE,UPDATE,ASSIGN,START_PROCESSING,RESOLVE,VERIFY,CLOSE,"
							+ "RESPONSE_CLASSIFY,RESPONSE_ISOLATE,RESPONSE_INVESTIGATE,RESPONSE_REMEDIATE,"
							+ "RESPONSE_NOTIFY,RESPONSE_REPORT;"
							+ "beforeStatus:登记前状态:OPEN,ASSIGNED,PROCESSING,RESOLVED,VERIFIED,CLOSED;"
							+ "afterStatus:登记后状态:OPEN,ASSIGNED,PROCESSING,RESOLVED,VERIFIED,CLOSED;"
							+ "recordedAt:平台记录时间:T"),
			page("P63", "我的待办", "aixun:governance:my-work:view", "taskId", "",
					"仅解释本人可见的轻任务及显式选中的平台动作或轨迹。REGISTERED_PROJECTION是登记来源投影，"
							+ "来源引用/SHA/可靠标记未由本次外部业务Owner核验。SUCCEEDED只表示平台登记结果成功，"
							+ "不证明原业务已批准、发布或完成；成功动作回执也不等于整个任务完成。NOT_REGISTERED表示没有登记回执，"
							+ "不能判断执行失败。requestedAt/recordedAt是平台记录时间，registeredSourceTime/registeredReceiptTime为登记来源时间，不据此计算外部执行耗时。"
							+ "SOURCE_ACTION_RECEIPT仅表示追加登记回执；没有统一截止或影响依据，不排序紧急程度，不推断逾期，不自动审批、认领、整改、发布或提交动作。",
					"taskStatus:登记任务状态:OPEN,IN_PROGRESS,SUCCEEDED,FAILED,UNKNOWN;version:任务版本:N;"
							+ "createTime:平台创建时间:T;updateTime:平台更新时间:T;"
							+ "registeredSourceTime:登记来源时间:T;"
							+ "sourceEvidence:来源依据:REGISTERED_PROJECTION;selectionState:本次选择:TASK_ONLY,ACTION_RECORD,TRAIL_RECORD;"
							+ "actionRequestId:所选动作请求编号:N;"
							+ "actionType:请求动作:APPROVE,CLAIM,REMEDIATE,CONFIRM,PUBLISH,REVIEW;"
							+ "requestStatus:原请求状态:PENDING_SOURCE_ACTION;requestedAt:平台请求时间:T;"
							+ "receiptState:回执登记状态:NOT_REGISTERED,REGISTERED;"
							+ "registeredResult:登记回执结果:SUCCEEDED,FAILED,UNKNOWN;"
							+ "registeredReceiptTime:登记回执时间:T;"
							+ "trailId:所选轨迹编号:N;eventType:平台轨迹类型:SOURCE_SYNC,ACTION_REQUESTED,SOURCE_ACTION_RECEIPT;"
							+ "recordedAt:平台轨迹时间:T"),
			overviewPage(),
			page("P69", "指标告警规则", "aixun:dataproduct:metric-business-alert:view", "ruleId", "",
					"解释规则状态、窗口与待验证项；缺失阈值/成功计算快照时不可断言触发，禁止自动通知。",
					"status:规则状态:S;version:版本:N;severity:严重性:LOW,MEDIUM,HIGH,CRITICAL,INFO,WARNING,ERROR;"
							+ "escalationMinutes:升级等待分钟:N;updateTime:更新时间:T"),
			page("P70", "指标依赖", "aixun:dataproduct:metric-lineage:view", "metricId", "",
					"说明口径依赖核对流程；未加载公式和路径不可发明计算依赖，不把登记当血缘认证。",
					"status:指标状态:S;version:版本:N;updateTime:更新时间:T"),
			page("P75", "API 发布管理", "aixun:dataproduct:api-management:view", "managementId", "",
					"解释发布版本状态和兼容性核对项；无调用统计不能评估实际消费者影响；密钥不参与。",
					"lifecycleStatus:生命周期状态:S;version:版本:N;majorVersion:主版本:N;"
							+ "minorVersion:次版本:N;updateTime:更新时间:T"),
			page("P76", "服务网关", "aixun:dataproduct:service-gateway:view", "gatewayId", "",
					"严格区分REGISTERED_ONLY、APPLIED与UNKNOWN；没有实际网关回读不能认定策略已生效。",
					"policyStatus:策略状态:S;applicationStatus:生效状态:S;version:版本:N;updateTime:更新时间:T"));

	/**
	 * Linear search over the fixed table; any unknown id, including null, finds no match and is
	 * rejected.
	 */
	Page require(String id) {
		return PAGES.stream().filter(page -> page.id().equals(id)).findFirst()
				.orElseThrow(() -> PageAssistException.invalid("不支持的页面辅助场景"));
	}

	/**
	 * Builds the reference key by prefixing the page id. For page P03, "seatunnel" gives
	 * "P03/seatunnel" and "12" gives "P03/12", while "-1" or "abc" is rejected.
	 */
	static String reference(Page page, String raw) {
		// The length cap of 64 is checked before the regex runs. A value is accepted when it
		// matches ID or is exactly one of the page's own referenceValues.
		if (raw == null || raw.length() > 64
				|| (!ID.matcher(raw).matches() && !page.referenceValues().contains(raw))) {
			throw PageAssistException.invalid("请选择当前页面可见的有效对象");
		}
		// No further normalisation happens here, so the value keeps its original case; a UUID
		// typed in upper case produces a different key from the same UUID in lower case.
		return page.id() + "/" + raw;
	}

	/**
	 * Returns a read-only copy with keys in sorted order. Null values are kept in the copy but do
	 * not count as observations.
	 */
	static Map<String, Object> validate(Page page, Map<String, Object> raw) {
		// Every key must also be a declared field, so a map larger than the field list cannot
		// pass; this check rejects it early, along with null or empty input.
		if (raw == null || raw.isEmpty() || raw.size() > page.fields().size()) {
			throw PageAssistException.invalid("请至少选择一项非空上下文");
		}
		// Index of the declared fields by key; a null key in the input finds nothing here and is
		// rejected as an unknown field.
		Map<String, Field> allowed = new HashMap<>();
		page.fields().forEach(field -> allowed.put(field.key(), field));
		// A TreeMap gives a stable key order whatever the order of the input map.
		TreeMap<String, Object> result = new TreeMap<>();
		// Tracks whether at least one entry carries a non-null value.
		boolean observed = false;
		for (Map.Entry<String, Object> entry : raw.entrySet()) {
			Field field = allowed.get(entry.getKey());
			if (field == null) {
				throw PageAssistException.invalid("上下文包含未获允许的字段");
			}
			Object value = entry.getValue();
			// Null means "not observed" and skips format checking, so {status: null} alone passes
			// this loop and then fails the observed check below.
			if (value != null) {
				if (!valid(field, value)) {
					throw PageAssistException.invalid("上下文字段格式无效");
				}
				observed = true;
			}
			// Null values are copied too, so callers can tell a field that was sent without a
			// value from one that was never sent.
			result.put(entry.getKey(), value);
		}
		// Example for P09: {status: "RUNNING", version: null} passes and returns {status=RUNNING,
		// version=null}, while {status: null} is rejected here.
		if (!observed) {
			throw PageAssistException.invalid("当前对象暂无可解释的观测，请先刷新原页面");
		}
		// The wrapper blocks changes made through the returned map; the TreeMap behind it is not
		// reachable from outside this method.
		return Collections.unmodifiableMap(result);
	}

	/**
	 * Checks one non-null value against its field's kind; it must return true for validate to
	 * accept the entry.
	 */
	private static boolean valid(Field field, Object value) {
		// Checked by key before the kind switch: although declared as TEXT, this field only
		// accepts exactly 64 lowercase hex characters.
		if ("scopeSnapshotSha".equals(field.key())) {
			return value instanceof String text && text.matches("[a-f0-9]{64}");
		}
		return switch (field.kind()) {
			// Only an actual Boolean passes; the string "true" is rejected.
			case "B" -> value instanceof Boolean;
			// Numbers and numeric strings are both checked through toString. Integer 5 and "-3.25"
			// pass, but a Double such as 1e10 prints as "1.0E10" and fails the pattern. The bound
			// rejects any magnitude of 10^20 or more.
			case "N" -> (value instanceof Number || value instanceof String)
					&& NUMBER.matcher(value.toString()).matches()
					&& new BigDecimal(value.toString()).abs().compareTo(new BigDecimal("100000000000000000000")) < 0;
			// Only strings are accepted; the accepted forms are those tried by timestamp.
			case "T" -> value instanceof String text && timestamp(text);
			// Allows up to 1000 chars; tab, newline and carriage return are allowed, and every
			// other ISO control character is rejected.
			case "TEXT" -> value instanceof String text && text.length() <= 1000
					&& text.chars().noneMatch(c -> Character.isISOControl(c) && c != '\n' && c != '\r' && c != '\t');
			// Matching is exact and case-sensitive, so "running" does not match RUNNING.
			case "CODE" -> value instanceof String text && field.values().contains(text);
			// Fields built by page only ever carry the five kinds handled above.
			default -> false;
		};
	}

	/**
	 * Accepts a string that parses as an offset date-time, a local date-time, or a plain ISO date,
	 * trying them in that order.
	 */
	static boolean timestamp(String text) {
		// Only digits, T, Z, colon, plus, dot, space and hyphen pass this pre-check, so region
		// zone ids in brackets are rejected before any parsing. The length cap of 40 bounds the
		// parsing work.
		if (text == null || text.length() > 40 || !text.matches("[0-9TtZz:+. -]+")) {
			return false;
		}
		// The first attempt needs an explicit offset, either Z or a form like +08:00, written
		// after a T separator.
		try {
			OffsetDateTime.parse(text);
			return true;
		} catch (RuntimeException ignored) {
			// The second attempt treats a space between date and time as the ISO T, so a
			// database-style "date time" text without an offset is accepted.
			try {
				LocalDateTime.parse(text.replace(' ', 'T'));
				return true;
			} catch (RuntimeException secondIgnored) {
				// The last attempt accepts a date with no time part.
				try {
					LocalDate.parse(text);
					return true;
				} catch (RuntimeException thirdIgnored) {
					return false;
				}
			}
		}
	}

	/**
	 * Builds page P64, whose fields are generated for each category instead of written out by
	 * hand.
	 */
	private static Page overviewPage() {
		// These three base fields are always present.
		StringBuilder definitions = new StringBuilder(
				"status:观测状态:KNOWN,UNKNOWN;value:已观测数量:N;source.observedAt:来源最近更新时间:T");
		// Each pair is a code prefix and its label; the loop below gives every prefix a .status, a
		// .value and an .updatedAt field.
		String[][] categories = {
				{"AVAILABLE_STANDARD", "可用标准"}, {"ENABLED_CODE_SET", "启用代码集"},
				{"SUCCEEDED_PROFILE", "成功画像任务"}, {"ENABLED_QUALITY_RULE", "启用质量规则"},
				{"CATALOGED_ASSET", "可靠登记资产"}, {"OPEN_QUALITY_ISSUE", "未关闭质量问题"},
				{"FAILED_PROFILE", "失败或未确认画像任务"}, {"OPEN_SECURITY_INCIDENT", "未关闭安全事件"},
				{"OVERDUE_GOVERNANCE", "超期质量问题"}};
		// Nine categories times three fields plus the three base fields gives 30 fields. For
		// example, OPEN_QUALITY_ISSUE.value becomes an N field and OPEN_QUALITY_ISSUE.status a
		// CODE field limited to KNOWN and UNKNOWN.
		for (String[] category : categories) {
			definitions.append(';').append(category[0]).append(".status:").append(category[1]).append("观测状态:KNOWN,UNKNOWN")
					.append(';').append(category[0]).append(".value:").append(category[1]).append("数量:N")
					.append(';').append(category[0]).append(".updatedAt:").append(category[1]).append("最近更新时间:T");
		}
		// The reference values here are a fixed list that includes OVERVIEW, so reference accepts
		// those codes in addition to numeric or UUID ids.
		return page("P64", "治理成果与风险", "aixun:governance:work-overview:view", "achievementType",
				"AVAILABLE_STANDARD,ENABLED_CODE_SET,SUCCEEDED_PROFILE,ENABLED_QUALITY_RULE,CATALOGED_ASSET,OVERVIEW",
				"仅解释当前组织/部门且有原业务查看权限的平台记录计数。UNKNOWN是未知，不是0；"
						+ "0不代表全部数据已治理。资产计数还限定为当前允许查看的目录范围，不能推定全机构资产总量；"
						+ "没有符合统计条件的记录不等于从未开展工作。风险类别存在重叠，超期质量问题也计入未关闭质量问题，"
						+ "不得相加为去重事件总数或计算风险占比。FAILED_PROFILE同时包含FAILED和UNKNOWN，不能称为全部失败。"
						+ "来源时间是该类记录最近更新时间(MAX update_time)，不是统计时间窗、扫描时间或历史事件序列。"
						+ "计数不能推导质量分、覆盖率、趋势、团队排名或外部执行成功；启用规则不等于规则已执行通过。"
						+ "只给人工核对与原页面处理建议，不自动创建、整改或关闭事项。",
				definitions.toString());
	}

	/**
	 * Parses a page's compact text definitions into a Page record; a definition without two colons
	 * fails with an array index error during class initialisation.
	 */
	private static Page page(
			String id,
			String title,
			String permission,
			String referencePath,
			String referenceValues,
			String guidance,
			String fieldDefinitions) {
		// Each definition is "key:label:kind"; kind is N, T, B, TEXT, S (any state code) or a comma-separated code list.
		List<Field> fields = Arrays.stream(fieldDefinitions.split(";"))
				.map(definition -> {
					// The limit of 3 keeps everything after the second colon as the kind, so a
					// code list stays in one piece. Labels must not contain an ASCII colon, or the
					// kind would be split wrongly.
					String[] parts = definition.split(":", 3);
					String kind = parts[2];
					List<String> values = List.of();
					// S becomes a CODE field accepting STATES plus five extra codes; distinct()
					// drops any extra code that is already in STATES.
					if ("S".equals(kind)) {
						kind = "CODE";
						values = Stream.concat(STATES.stream(), Stream.of(
								"IN_REVIEW", "CONCLUDED", "ANALYZED", "PENDING_SOURCE", "AWAITING_CONFIRMATION"))
								.distinct().toList();
					} else if (!Set.of("N", "T", "B", "TEXT").contains(kind)) {
						// Any kind that is not a basic one is taken as its own code list, for
						// example "MASTER,WORKER" becomes a CODE field with two values.
						values = List.of(kind.split(","));
						kind = "CODE";
					}
					return new Field(parts[0], parts[1], kind, values);
				})
				.toList();
		// An empty string would split into one empty element, which would let reference accept an
		// empty value, so it maps to an empty list instead.
		return new Page(id, title, permission, referencePath, referenceValues.isEmpty() ? List.of()
				: List.of(referenceValues.split(",")), guidance, fields);
	}
}
