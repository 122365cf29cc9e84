/*
 * Serves the page-assist snapshot for page P02. It loads the collection node whose numeric id the
 * request carries and exposes its platform status, observation fields, declared role and version.
 */
package cn.bririro.datagov.integration.collectionnode;

import cn.bririro.datagov.integration.api.aiassistant.PageAssistContextDirectory;
import cn.bririro.datagov.integration.api.aiassistant.PageAssistContextReader;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
final class P02OwnerContext implements PageAssistContextReader {

    private final CollectionNodeService service;

    @Override
    public String pageId() {
        return "P02";
    }

    @Override
    public PageAssistContextDirectory.Snapshot read(PageAssistContextDirectory.Request request) {
        // Called before the node lookup; its return value is discarded.
        PageAssistContextReader.qualifiers(request);
        var node = service.detail(PageAssistContextReader.numeric(request)).node();
        // The node version is passed both as the snapshot's version string and as the version
        // field, so the snapshot version follows the node version.
        return PageAssistContextReader.snapshot(request, Long.toString(node.version()), "platformStatus", node.platformStatus(),
                "observationStatus", node.observationStatus(),
                "observationStale", node.observationStale(),
                "declaredRole", node.declaredRole(), "lastObservedAt",
                node.lastObservedAt(), "version", node.version());
    }
}
