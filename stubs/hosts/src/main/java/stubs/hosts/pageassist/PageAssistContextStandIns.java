// Stand-in providers of the dataops, governance and dataproduct page-assist context directories, answering page snapshots from stubs/page-assist-seed.json.
package stubs.hosts.pageassist;

import cn.bririro.datagov.integration.api.aiassistant.PageAssistContextDirectory;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.apache.dubbo.config.annotation.DubboService;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;
import tools.jackson.databind.json.JsonMapper;

/** One directory per domain group, each answering the current snapshot of its own pages' objects. */
@Configuration(proxyBeanMethods = false)
public class PageAssistContextStandIns {
    record SeededPage(String group, String pageId, String reference, String version, Map<String, Object> facts) {}

    record Seed(List<SeededPage> pages) {}

    private final List<SeededPage> pages;

    public PageAssistContextStandIns() throws IOException {
        try (InputStream in = new ClassPathResource("stubs/page-assist-seed.json").getInputStream()) {
            pages = JsonMapper.builder().build().readValue(in, Seed.class).pages();
        }
    }

    @Bean
    @DubboService(group = "dataops", version = "1.0.0")
    public PageAssistContextDirectory dataopsPageContexts() { return new Directory("dataops"); }

    @Bean
    @DubboService(group = "governance", version = "1.0.0")
    public PageAssistContextDirectory governancePageContexts() { return new Directory("governance"); }

    @Bean
    @DubboService(group = "dataproduct", version = "1.0.0")
    public PageAssistContextDirectory dataproductPageContexts() { return new Directory("dataproduct"); }

    private final class Directory implements PageAssistContextDirectory {
        private final String group;

        Directory(String group) { this.group = group; }

        /** The object the page shows, when this group owns the page and has the object; refused otherwise. */
        @Override
        public Snapshot current(Request request) {
            return pages.stream().filter(p -> p.group().equals(group) && request != null
                            && p.pageId().equals(request.pageId()) && p.reference().equals(request.reference()))
                    .findFirst().map(p -> new Snapshot(p.pageId(), p.reference(), p.version(), p.facts()))
                    .orElseThrow(() -> new IllegalArgumentException("PAGE_CONTEXT_DENIED"));
        }
    }
}
