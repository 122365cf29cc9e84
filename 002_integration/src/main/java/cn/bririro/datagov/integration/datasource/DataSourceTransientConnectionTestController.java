/*
 * Exposes one endpoint that tests a connection from a create command without saving anything. It
 * first requires secure transport for the credentials and an approved database transport for the
 * type and connection parameters. It then delegates to the tester, and it closes the command
 * whether the request succeeds or throws.
 */
package cn.bririro.datagov.integration.datasource;

import cn.bririro.common.core.domain.R;
import cn.bririro.common.log.annotation.Log;
import cn.bririro.common.log.enums.BusinessType;
import cn.bririro.datagov.integration.api.datasource.DataSourceCreateCommand;
import cn.bririro.datagov.integration.api.datasource.DataSourceTransientConnectionTestView;
import cn.dev33.satoken.annotation.SaCheckPermission;

import jakarta.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/** 注册数据源前测试连接。 */
@AllArgsConstructor
@RestController
@RequestMapping("/api/integration/v1/data-sources/connection-tests")
public class DataSourceTransientConnectionTestController {
    private final DataSourceTransientConnectionTester tester;
    private final DataSourceTransportPolicy transportPolicy;

    /**
     * Request and response bodies are kept out of the operation log, so credentials in the command
     * are not saved there.
     */
    @Log(title = "未保存数据源连接测试", businessType = BusinessType.OTHER,
        isSaveRequestData = false, isSaveResponseData = false)
    @SaCheckPermission("aixun:integration:data-source:test")
    @PostMapping("/transient")
    public R<DataSourceTransientConnectionTestView> test(
            @RequestBody DataSourceCreateCommand command, HttpServletRequest request) {
        try {
            // Both transport checks run before the tester sees the command, so a rejected request
            // never attempts a connection.
            transportPolicy.requireSecureCredentialInput(request);
            transportPolicy.requireApprovedDatabaseTransport(
                command.type(), command.connectionParameters());
            return R.ok(tester.test(command));
        } finally {
            // The command is closed even when a check or the test throws.
            command.close();
        }
    }
}
