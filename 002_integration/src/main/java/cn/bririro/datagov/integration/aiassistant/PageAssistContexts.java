/*
 * Routes a page id to the directory that serves its context and returns that directory's current
 * snapshot. Pages P01 to P03 use the in-process implementation. The others go to the remote
 * directory registered under the dataops, governance or dataproduct group. The returned snapshot
 * must match the request before it is handed back.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.datagov.integration.api.aiassistant.PageAssistContextDirectory;
import cn.bririro.datagov.integration.pageassistcontext.IntegrationPageAssistContexts;

import java.util.Map;

import org.apache.dubbo.config.annotation.DubboReference;
import org.springframework.stereotype.Component;

@Component
class PageAssistContexts {

    /**
     * In-process implementation of PageAssistContextDirectory, chosen for pages P01, P02 and P03.
     */
    private final IntegrationPageAssistContexts local;

    @DubboReference(version = "1.0.0", group = "dataops", check = false, timeout = 10000, retries = 0)
    private PageAssistContextDirectory dataops;
    @DubboReference(version = "1.0.0", group = "governance", check = false, timeout = 10000, retries = 0)
    private PageAssistContextDirectory governance;
    @DubboReference(version = "1.0.0", group = "dataproduct", check = false, timeout = 10000, retries = 0)
    private PageAssistContextDirectory product;

    PageAssistContexts(IntegrationPageAssistContexts local) {
        this.local = local;
    }

    PageAssistContextDirectory.Snapshot current(String page, String reference, Map<String, String> qualifiers) {
        PageAssistContextDirectory directory = switch (page) {
            case "P01", "P02", "P03" -> local;
            case "P06", "P09", "P13", "P20", "P21", "P22", "P23" -> dataops;
            case "P25", "P27", "P28", "P29", "P30", "P31", "P33", "P34", "P35", "P42", "P52",
                    "P55", "P56", "P57", "P58", "P62", "P63", "P64" -> governance;
            case "P69", "P70", "P75", "P76" -> product;
            // An unlisted page fails with 400 before any directory call.
            default -> throw PageAssistException.invalid("不支持的页面引用");
        };
        try {
            var value = directory.current(new PageAssistContextDirectory.Request(
                    page, reference, qualifiers == null ? Map.of() : Map.copyOf(qualifiers)));
            // The snapshot must echo the requested page and reference and carry both version and
            // facts; otherwise the IllegalStateException joins transport errors in the single 400
            // message below.
            if (value == null || !page.equals(value.pageId()) || !reference.equals(value.reference())
                    || value.version() == null || value.facts() == null) {
                throw new IllegalStateException();
            }
            return value;
        } catch (RuntimeException error) {
            throw PageAssistException.invalid("无法读取当前对象，请刷新原页面并核对访问权限");
        }
    }
}
