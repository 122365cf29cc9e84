/*
 * These tests drive the file-preview endpoints over a real directory tree under
 * datagov.file-preview.root. The flow lists a source's files, observes and parses one of them,
 * asks the model for suggestions bound to the observed evidenceSha256, and reviews type mappings.
 * The second test checks that symlinks, path traversal, a linked source folder and a stale
 * expected hash are all refused. inbound rebuilds the tree before each test and tolerates links
 * left over from earlier runs.
 */
package cn.bririro.datagov.integration.aiassistant;

import static org.assertj.core.api.Assertions.assertThat;

import cn.bririro.datagov.integration.IntegrationTestSupport;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;

import stubs.hosts.model.ModelProviderStandIn;
import tools.jackson.databind.JsonNode;

class FilePreviewJobsTest extends IntegrationTestSupport {
    private static final String BASE = "/api/integration/v1/file-previews";
    /**
     * Source 1 is the CSV orders source and source 2 the NDJSON events source. Each is paired with
     * its target table file id.
     */
    private static final String ORDERS = "{\"sourceId\":1,\"targetTableFileId\":11}";
    private static final String EVENTS = "{\"sourceId\":2,\"targetTableFileId\":12}";

    @Autowired ModelProviderStandIn model;
    @Autowired ApplicationContext context;
    @Value("${datagov.file-preview.root}") Path root;

    /** The inbound tree of the stand-in's file sources (stubs/file-preview-seed.json), with a linked file and folder. */
    @BeforeEach
    void inbound() throws IOException {
        // createDirectories and writeString can be repeated, so every test starts from the same
        // file contents.
        Path daily = Files.createDirectories(root.resolve("inbound/orders-csv/daily"));
        // The CSV uses CRLF line endings, a quoted comma in "Li, Wei", an empty note in row 1 and
        // a quoted note in row 2 that holds a newline. That gives two records over three physical
        // lines after the header, and the longest note is "two\nlines", 9 characters.
        Files.writeString(daily.resolve("orders-0501.csv"),
                "order_id,customer,paid,note\r\n1,\"Li, Wei\",true,\r\n2,Zhang,false,\"two\nlines\"\r\n");
        // This file is not expected in the listing, which returns only orders-0501.csv.
        Files.writeString(daily.resolve("notes.txt"), "not a source file");
        Files.createDirectories(root.resolve("inbound/orders-csv/archive"));
        Path events = Files.createDirectories(root.resolve("inbound/events-ndjson/stream/2024"));
        // Only the second event has "device", and it is null. So that field counts one null and
        // one missing.
        Files.writeString(events.resolve("events-1.ndjson"),
                "{\"event_id\":1,\"kind\":\"login\"}\n{\"event_id\":2,\"kind\":\"logout\",\"device\":null}\n");
        // NOFOLLOW_LINKS makes a link left by an earlier run count as existing even when its
        // target is not checked. This keeps createSymbolicLink from failing on a rerun.
        if (!Files.exists(daily.resolve("orders-link.csv"), java.nio.file.LinkOption.NOFOLLOW_LINKS))
            Files.createSymbolicLink(daily.resolve("orders-link.csv"), daily.resolve("orders-0501.csv"));
        if (!Files.exists(root.resolve("inbound/linked-csv"), java.nio.file.LinkOption.NOFOLLOW_LINKS))
            Files.createSymbolicLink(root.resolve("inbound/linked-csv"), root.resolve("inbound/orders-csv"));
    }

    /**
     * The JSON is built by concatenation with no escaping, so file names that contain quotes would
     * break it. A missing expected hash is written as JSON null.
     */
    private static String request(String selection, String file, String expected) {
        return "{\"selection\":" + selection + ",\"fileName\":\"" + file + "\",\"expectedSha256\":"
                + (expected == null ? "null" : "\"" + expected + "\"") + "}";
    }

    /**
     * observe never states an expected hash, so it always reads the file as it is now.
     */
    private Response observe(String token, String selection, String file) {
        return call("POST", BASE + "/observe", token, request(selection, file, null));
    }

    @Test
    void inboundFilesAreListedObservedExplainedAndReviewed() {
        String admin = login("admin", "admin123");
        // The listing holds only orders-0501.csv. Neither notes.txt nor the orders-link.csv
        // symlink appears.
        JsonNode files = call("POST", BASE + "/files", admin, ORDERS).body().path("data").path("files");
        assertThat(files).hasSize(1);
        assertThat(files.get(0).path("name").asString()).isEqualTo("orders-0501.csv");

        JsonNode csv = observe(admin, ORDERS, "orders-0501.csv").body().path("data");
        assertThat(csv.path("parsed").path("state").asString()).isEqualTo("COMPLETE");
        assertThat(csv.path("parsed").path("records").asInt()).isEqualTo(2);
        JsonNode fields = csv.path("parsed").path("fields");
        // order_id is seen as INTEGER and paid as BOOLEAN. The note field has one empty value and
        // a maximum length of 9, from "two\nlines".
        assertThat(fields.get(0).path("observedKinds").toString()).isEqualTo("[\"INTEGER\"]");
        assertThat(fields.get(2).path("observedKinds").toString()).isEqualTo("[\"BOOLEAN\"]");
        assertThat(fields.get(3).path("empty").asInt()).isEqualTo(1);
        assertThat(fields.get(3).path("maximumLength").asInt()).isEqualTo(9);
        JsonNode ndjson = observe(admin, EVENTS, "events-1.ndjson").body().path("data").path("parsed");
        assertThat(ndjson.path("state").asString()).isEqualTo("COMPLETE");
        assertThat(ndjson.path("fields").get(2).path("nulls").asInt()).isEqualTo(1);
        assertThat(ndjson.path("fields").get(2).path("missing").asInt()).isEqualTo(1);

        AiProviderOn.enable(context);
        model.reset();
        model.queue(ModelProviderStandIn.Reply.content("{\"answer\":\"已说明\",\"draft\":{\"suggestions\":"
                + "[{\"key\":\"/0\",\"explanation\":\"两条记录均为整数，可核对为订单编号\"}]}}"));
        // Passing the evidenceSha256 from observe binds the suggestion request to the content that
        // was observed.
        String source = request(ORDERS, "orders-0501.csv", csv.path("evidenceSha256").asString());
        JsonNode assist = call("POST", BASE + "/suggestions", admin, "{\"source\":" + source + ",\"requestId\":\""
                + UUID.randomUUID() + "\",\"prompt\":\"说明这些字段\",\"selectedKeys\":[\"/0\",\"/1\"]}").body().path("data");
        assertThat(assist.path("state").asString()).isEqualTo("DRAFT");
        assertThat(assist.path("suggestions").get(0).path("key").asString()).isEqualTo("/0");
        assertThat(model.received().getFirst()).contains("order_id");

        JsonNode review = call("POST", BASE + "/review", admin,
                "{\"source\":" + source + ",\"selectedKeys\":[\"/0\",\"/1\",\"/2\"]}").body().path("data");
        // The INTEGER, STRING and BOOLEAN columns map to BIGINT, STRING and BOOLEAN in key order.
        assertThat(review.path("mappings").findValuesAsString("type")).containsExactly("BIGINT", "STRING", "BOOLEAN");

        // Source 3 has no directory grant, so listing it answers 403.
        Response outside = call("POST", BASE + "/files", admin, "{\"sourceId\":3}");
        assertThat(outside.status()).isEqualTo(403);
        assertThat(outside.body().path("msg").asString()).isEqualTo("DIRECTORY_GRANT_REQUIRED");
    }

    @Test
    void linksAndNamesLeavingTheGrantedDirectoryAreRefused() {
        String admin = login("admin", "admin123");
        // A symlinked file inside the granted directory is refused as an invalid selection.
        Response link = observe(admin, ORDERS, "orders-link.csv");
        assertThat(link.status()).isEqualTo(400);
        assertThat(link.body().path("msg").asString()).isEqualTo("FILE_SELECTION_INVALID");
        // A name that climbs out with ".." is refused with 400 as well.
        assertThat(observe(admin, ORDERS, "../archive/x.csv").status()).isEqualTo(400);
        Response linkedFolder = call("POST", BASE + "/files", admin, "{\"sourceId\":4}");
        assertThat(linkedFolder.status()).isEqualTo(409);
        assertThat(linkedFolder.body().path("msg").asString()).isEqualTo("FILE_READ_UNAVAILABLE");
        // A stated expectedSha256 that differs from the file's own hash is answered with 409.
        Response drifted = call("POST", BASE + "/observe", admin, request(ORDERS, "orders-0501.csv", "0".repeat(64)));
        assertThat(drifted.status()).isEqualTo(409);
    }
}
