/*
 * Holds a fixed catalog of five external components, built once at construction, and decides which
 * of them may be opened. OpenMetadata is the only entry that can launch, and only when a URL was
 * configured and accepted at startup. When the remote native metadata service reports that it is
 * active, list() hides OpenMetadata and launch() refuses every component.
 */
package cn.bririro.datagov.integration.entry;

import cn.bririro.datagov.governance.api.NativeMetadataRegistrationService;

import java.net.URI;
import java.util.List;
import java.util.Locale;

import org.apache.dubbo.config.annotation.DubboReference;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 第三方控制台只暴露平台认可的启动投影，不建立深链归属或跨系统权限。
 */
@Service
public class ExternalEntryCatalog {

    /**
     * Used both as the OpenMetadata entry's key and as the only key that launch() accepts.
     */
    private static final String OPEN_METADATA = "openmetadata";
    /**
     * This is null when no URL is configured, which makes the entry NOT_CONFIGURED and not
     * launchable.
     */
    private final URI openMetadataUri;
    private final List<ExternalEntryView> entries;
    /**
     * check = false lets this bean start even when no provider is reachable, and the reference
     * targets a fixed direct URL.
     */
    @DubboReference(interfaceClass = NativeMetadataRegistrationService.class, version = "1.0.0",
            group = "aixun-datagov-native-metadata", url = "dubbo://governance:20880",
            check = false, timeout = 5000, retries = 0)
    private NativeMetadataRegistrationService nativeMetadata;

    /**
     * The default is empty. A malformed or disallowed URL throws here, so bean creation fails at
     * startup.
     */
    public ExternalEntryCatalog(@Value("${datagov.external-entry.openmetadata-url:}") String openMetadataUrl) {
        this.openMetadataUri = validateConfiguredUri(openMetadataUrl);
        this.entries = List.of(
                new ExternalEntryView("seatunnel", "SeaTunnel", "2.3.13", "平台内使用",
                        "平台身份；引擎服务账号不下发浏览器",
                        "批采集配置与运行状态经后续适配器呈现", "PLATFORM_ONLY", false),
                new ExternalEntryView("dolphinscheduler", "DolphinScheduler", "3.4.2", "平台内使用",
                        "平台身份；不开放原生控制台深链接",
                        "DAG、补数、重跑与日志经后续适配器呈现", "PLATFORM_ONLY", false),
                new ExternalEntryView(OPEN_METADATA, "OpenMetadata", "1.13.4", "受控新窗口打开",
                        "重复登录；首版不承诺SSO",
                        "复杂血缘与影响分析进入原生只读体验", openMetadataUri == null ? "NOT_CONFIGURED" : "AVAILABLE",
                        openMetadataUri != null),
                new ExternalEntryView("hive", "Hive", "4.2.0", "平台内使用",
                        "平台身份；SQL服务账号只在服务端解析",
                        "库表、分区与离线存储操作经后续适配器呈现", "PLATFORM_ONLY", false),
                new ExternalEntryView("doris", "Doris", "4.0.8", "平台内使用",
                        "平台身份；不开放FE管理面",
                        "有界查询与下载由DataProduct数据面承担", "PLATFORM_ONLY", false)
        );
    }

    public List<ExternalEntryView> list() {
        // nativeActive() is a remote call made on every list() and launch(). A null reference
        // falls back to showing the full catalog.
        if (nativeMetadata != null && nativeMetadata.nativeActive()) {
            return entries.stream().filter(e -> !OPEN_METADATA.equals(e.componentKey())).toList();
        }
        return entries;
    }

    public ExternalEntryLaunchView launch(String componentKey) {
        // This check comes first, so while native metadata is active even a configured
        // OpenMetadata entry cannot be launched.
        if (nativeMetadata != null && nativeMetadata.nativeActive()) {
            throw new IllegalStateException("元数据与血缘已集成，请使用平台元数据目录和数据血缘页面");
        }
        // Matching ignores case, so "OpenMetadata" is accepted. A null key becomes "" and is
        // rejected like any other key.
        if (!OPEN_METADATA.equals(componentKey == null ? "" : componentKey.toLowerCase(Locale.ROOT))) {
            throw new IllegalArgumentException("该组件首版不允许跳转外部控制台");
        }
        if (openMetadataUri == null) throw new IllegalStateException("OpenMetadata入口尚未配置");
        return new ExternalEntryLaunchView(OPEN_METADATA, openMetadataUri.toASCIIString(), true,
                "将打开受控新窗口；OpenMetadata首版需要再次登录，退出外部系统不会替代平台退出。");
    }

    private static URI validateConfiguredUri(String configuredUrl) {
        // A blank value means the URL is not configured; it is not treated as an error.
        if (configuredUrl == null || configuredUrl.isBlank()) return null;
        URI uri = URI.create(configuredUrl.trim());
        String scheme = uri.getScheme();
        if ((!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) || uri.getHost() == null
                || uri.getUserInfo() != null || uri.getFragment() != null) {
            throw new IllegalArgumentException("OpenMetadata入口必须是无账号、无片段的HTTP(S)绝对地址");
        }
        return uri;
    }
}
