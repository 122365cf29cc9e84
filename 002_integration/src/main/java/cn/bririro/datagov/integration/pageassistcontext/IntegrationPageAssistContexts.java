package cn.bririro.datagov.integration.pageassistcontext;

import cn.bririro.datagov.integration.api.aiassistant.PageAssistContextDirectory;
import cn.bririro.datagov.integration.api.aiassistant.PageAssistContextReader;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/** The page contexts this service owns (P01–P03): each request goes to the reader of its page. */
@Component
public class IntegrationPageAssistContexts implements PageAssistContextDirectory {

    private final Map<String, PageAssistContextReader> readers;

    public IntegrationPageAssistContexts(List<PageAssistContextReader> readers) {
        this.readers = readers.stream().collect(
                Collectors.toUnmodifiableMap(PageAssistContextReader::pageId, Function.identity()));
    }

    @Override
    public Snapshot current(Request request) {
        PageAssistContextReader reader = request == null ? null : readers.get(request.pageId());
        if (reader == null) throw PageAssistContextReader.denied();
        return reader.read(request);
    }
}
