/*
 * Exposes data-source registration and inspection as REST endpoints under
 * /api/integration/v1/data-sources, each guarded by its own Sa-Token permission code. Registry
 * reads and writes go to DataSourceService, object browsing and sample preview go to
 * DataSourceObjectService, and the two credential-bearing writes, register and update, first pass
 * DataSourceTransportPolicy checks. Every result is wrapped in R.ok, so failures surface only as
 * exceptions from the collaborators. Update, connection test and delete demand an Idempotency-Key
 * header, while register accepts its absence and passes null on to the service.
 */
package cn.bririro.datagov.integration.m2;

import cn.bririro.common.core.domain.R;
import cn.bririro.common.log.annotation.Log;
import cn.bririro.common.log.enums.BusinessType;
import cn.bririro.datagov.integration.api.datasource.DataSourceConnectionTestCommand;
import cn.bririro.datagov.integration.api.datasource.DataSourceConnectionTestView;
import cn.bririro.datagov.integration.api.datasource.DataSourceCreateCommand;
import cn.bririro.datagov.integration.api.datasource.DataSourceHealthView;
import cn.bririro.datagov.integration.api.datasource.DataSourcePublicView;
import cn.bririro.datagov.integration.api.datasource.DataSourceUpdateCommand;
import cn.bririro.datagov.integration.datasource.DataSourceObjectService;
import cn.bririro.datagov.integration.datasource.DataSourceService;
import cn.bririro.datagov.integration.datasource.DataSourceTransportPolicy;
import cn.dev33.satoken.annotation.SaCheckPermission;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/integration/v1/data-sources")
@RequiredArgsConstructor
public class DataSourceController {
    /**
     * Owns the registry: list, find, register, update, connection test, health and delete all end
     * here.
     */
    private final DataSourceService service;
    /**
     * Consulted only by register and update, and always before the service is called.
     */
    private final DataSourceTransportPolicy transportPolicy;
    /**
     * Serves both browse and preview; the boolean given to read decides whether sample data is
     * read.
     */
    private final DataSourceObjectService objects;

    /** 浏览数据源对象，不读取样例。 */
    @Log(title = "数据源对象浏览", businessType = BusinessType.OTHER, isSaveRequestData = false, isSaveResponseData = false)
    @SaCheckPermission("aixun:integration:data-source:browse")
    @PostMapping("/{dataSourceId}/objects/browse")
    public R<Object> browse(
            @PathVariable long dataSourceId,
            @RequestBody Map<String, Object> request
    ) {
        // Passes false, so objects are listed without samples; the request map goes on unchanged.
        return R.ok(objects.read(dataSourceId, request, false));
    }

    /** 预览数据源对象的样例数据。 */
    @Log(title = "数据源样例预览", businessType = BusinessType.OTHER, isSaveRequestData = false, isSaveResponseData = false)
    @SaCheckPermission("aixun:integration:data-source:preview")
    @PostMapping("/{dataSourceId}/objects/preview")
    public R<Object> preview(
            @PathVariable long dataSourceId,
            @RequestBody Map<String, Object> request
    ) {
        // Same read as browse but with true; its separate permission lets sample access be granted
        // apart from browsing.
        return R.ok(objects.read(dataSourceId, request, true));
    }

    /** 查询已登记数据源，可按数据域过滤。 */
    @SaCheckPermission("aixun:integration:data-source:view")
    @GetMapping
    public R<List<DataSourcePublicView>> list(@RequestParam(required = false) String dataDomainCode) {
        // When the query parameter is absent, null reaches the service, which decides what an
        // unfiltered list means.
        return R.ok(service.list(dataDomainCode));
    }

    /** 查询单个数据源。 */
    @SaCheckPermission("aixun:integration:data-source:view")
    @GetMapping("/{dataSourceId}")
    public R<DataSourcePublicView> get(@PathVariable long dataSourceId) {
        return R.ok(service.find(dataSourceId));
    }

    /**
     * Registers a source from a command carrying connection parameters; the Idempotency-Key header
     * is optional here and may reach the service as null.
     */
    @Log(title = "数据源登记", businessType = BusinessType.INSERT, isSaveRequestData = false, isSaveResponseData = false)
    @SaCheckPermission("aixun:integration:data-source:create")
    @PostMapping
    public R<DataSourcePublicView> register(
            @RequestHeader(value = "Idempotency-Key", required = false) String idempotencyKey,
            @RequestBody DataSourceCreateCommand command,
            HttpServletRequest request
    ) {
        // try/finally binds the command's lifetime to this request: close runs whether a policy
        // check throws, the service throws, or registration succeeds.
        try {
            // 先校验凭据输入通道与数据库传输方式，再登记。
            transportPolicy.requireSecureCredentialInput(request);
            // Both checks come before the service call, so whatever they throw stops the request
            // before anything is registered.
            transportPolicy.requireApprovedDatabaseTransport(command.type(), command.connectionParameters());
            return R.ok(service.register(idempotencyKey, command));
        } finally {
            command.close();
        }
    }

    /**
     * Replaces the connection configuration of an existing source; here the Idempotency-Key header
     * is required, so Spring rejects a request without it before this method runs.
     */
    @Log(title = "数据源连接配置", businessType = BusinessType.UPDATE, isSaveRequestData = false, isSaveResponseData = false)
    @SaCheckPermission("aixun:integration:data-source:update")
    @PutMapping("/{dataSourceId}")
    public R<DataSourcePublicView> update(
            @PathVariable long dataSourceId,
            @RequestHeader("Idempotency-Key") String idempotencyKey,
            @RequestBody DataSourceUpdateCommand command,
            HttpServletRequest request
    ) {
        try {
            // 与登记相同的传输校验。
            transportPolicy.requireSecureCredentialInput(request);
            transportPolicy.requireApprovedDatabaseTransport(command.type(), command.connectionParameters());
            // Reached only after both policy checks have returned.
            return R.ok(service.update(dataSourceId, idempotencyKey, command));
        } finally {
            // Runs on every path, as in register.
            command.close();
        }
    }

    /**
     * Tests the connection of a registered source; the command goes straight to the service
     * without the transport checks that register and update apply.
     */
    @Log(title = "数据源连接测试", businessType = BusinessType.OTHER, isSaveRequestData = false, isSaveResponseData = false)
    @SaCheckPermission("aixun:integration:data-source:test")
    @PostMapping("/{dataSourceId}/connection-tests")
    public R<DataSourceConnectionTestView> testConnection(
            @PathVariable long dataSourceId,
            @RequestHeader("Idempotency-Key") String idempotencyKey,
            @RequestBody DataSourceConnectionTestCommand command
    ) {
        return R.ok(service.testConnection(dataSourceId, idempotencyKey, command));
    }

    /** 查询已登记数据源的运行健康。 */
    @SaCheckPermission("aixun:integration:data-source:health")
    @GetMapping("/{dataSourceId}/health")
    public R<DataSourceHealthView> health(@PathVariable long dataSourceId) {
        // Read-only, like list and get, so it carries no @Log annotation.
        return R.ok(service.health(dataSourceId));
    }

    /**
     * Removes a registration; version and the key are both required, so a request missing either
     * fails before this method runs.
     */
    @Log(title = "数据源登记删除", businessType = BusinessType.DELETE, isSaveRequestData = false, isSaveResponseData = false)
    @SaCheckPermission("aixun:integration:data-source:delete")
    @DeleteMapping("/{dataSourceId}")
    public R<Void> delete(
            @PathVariable long dataSourceId,
            @RequestParam long version,
            @RequestHeader("Idempotency-Key") String idempotencyKey
    ) {
        service.delete(dataSourceId, version, idempotencyKey);
        // Success carries no data; any refusal comes from the service as an exception.
        return R.ok();
    }
}
