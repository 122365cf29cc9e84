/*
 * Supplies assistant context for page "P03" by finding the catalog entry whose key matches the
 * request reference and snapshotting its version, availability status and launchable flag. Because
 * list() hides OpenMetadata while native metadata is active, a request for it is then denied.
 */
package cn.bririro.datagov.integration.entry;

import cn.bririro.datagov.integration.api.aiassistant.PageAssistContextDirectory;
import cn.bririro.datagov.integration.api.aiassistant.PageAssistContextReader;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
final class P03OwnerContext implements PageAssistContextReader {

    private final ExternalEntryCatalog service;

    @Override
    public String pageId() {
        return "P03";
    }

    @Override
    public PageAssistContextDirectory.Snapshot read(PageAssistContextDirectory.Request request) {
        PageAssistContextReader.qualifiers(request);
        ExternalEntryView view = service.list().stream()
                .filter(item -> item.componentKey().equals(request.reference()))
                .findFirst()
                .orElseThrow(PageAssistContextReader::denied);
        return PageAssistContextReader.snapshot(request, view.version(), "availabilityStatus",
                view.availabilityStatus(), "launchable", view.launchable());
    }
}
