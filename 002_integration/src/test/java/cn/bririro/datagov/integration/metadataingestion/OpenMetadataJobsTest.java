/*
 * Drives metadata ingestion of a MariaDB source through the ingestion adapter, then checks the
 * diagnostics route and the catalog, lineage and type catalog adapters against the tables that run
 * produced. ingested() creates the source database with two tables, registers and connection-tests
 * a data source through the REST API, then verifies, submits, re-deploys and triggers one pipeline
 * and reads its run status. It keeps the results in the static ingestion field, so every test that
 * calls it works on the same service, pipeline and run. Some tests also write lineage edges or
 * custom properties straight to the OpenMetadata REST API and read them back through an adapter.
 */
package cn.bririro.datagov.integration.metadataingestion;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.bririro.datagov.governance.api.metadatacatalog.MetadataCatalogAdapterService;
import cn.bririro.datagov.governance.api.metadatacatalog.MetadataCatalogAdapterService.CandidateKind;
import cn.bririro.datagov.governance.api.metadatacatalog.MetadataCatalogAdapterService.CatalogItem;
import cn.bririro.datagov.governance.api.metadatacatalog.MetadataCatalogAdapterService.EntityType;
import cn.bririro.datagov.governance.api.metadatacatalog.MetadataCatalogAdapterService.PageQuery;
import cn.bririro.datagov.governance.api.metadatacatalog.MetadataCatalogAdapterService.UpdateCommand;
import cn.bririro.datagov.governance.api.metadatacatalog.MetadataCatalogAdapterService.UpdateKind;
import cn.bririro.datagov.governance.api.metadataingestion.MetadataIngestionAdapterService;
import cn.bririro.datagov.governance.api.metadataingestion.MetadataIngestionAdapterService.AdapterResult;
import cn.bririro.datagov.governance.api.metadataingestion.MetadataIngestionAdapterService.AdapterStatus;
import cn.bririro.datagov.governance.api.metadataingestion.MetadataIngestionAdapterService.DataSourceBinding;
import cn.bririro.datagov.governance.api.metadataingestion.MetadataIngestionAdapterService.FilterPattern;
import cn.bririro.datagov.governance.api.metadataingestion.MetadataIngestionAdapterService.MySqlConnection;
import cn.bririro.datagov.governance.api.metadataingestion.MetadataIngestionAdapterService.StatusQuery;
import cn.bririro.datagov.governance.api.metadatalineage.MetadataLineageAdapterService;
import cn.bririro.datagov.governance.api.metadatalineage.MetadataLineageAdapterService.LineageQuery;
import cn.bririro.datagov.governance.api.metamodel.OpenMetadataTypeCatalogService;
import cn.bririro.datagov.governance.api.metamodel.OpenMetadataTypeCatalogService.CatalogStatus;
import cn.bririro.datagov.governance.api.metamodel.OpenMetadataTypeCatalogService.TypeCategory;
import cn.bririro.datagov.governance.api.metamodel.OpenMetadataTypeCatalogService.TypeDefinitionQuery;
import cn.bririro.datagov.integration.IntegrationTestSupport;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;

import stubs.hosts.LocalSecrets;

/**
 * Metadata ingestion (I1) of a registered MariaDB source into the OpenMetadata stand-in, the pipeline-status
 * diagnostic route (I2), and the catalog (T1), lineage (T2) and type catalog (T3) adapters over what it ingested, each
 * over Dubbo as the governance service calls them. The source database is created idempotently with fixed tables
 * by the first test that needs the ingestion.
 */
class OpenMetadataJobsTest extends IntegrationTestSupport {
    /**
     * Database name used for the MySQL source, its OpenMetadata database and schema segments, and
     * the ingestion filter.
     */
    static final String DB = "datagov_om_source";
    static final String GROUP = "aixun-datagov-openmetadata";
    static final String SOURCES = "/api/integration/v1/data-sources";
    static final String DIAGNOSTICS = "/api/integration/v1/metadata-ingestion/pipeline-status-diagnostics";
    /**
     * Anchored regex that admits only the DB schema, so the pipeline ingests just customer and
     * orders and asset counts stay at 2.
     */
    static final FilterPattern ONLY_SOURCE = new FilterPattern(List.of("^" + DB + "$"), null);

    /** The ingestion every test reads: the registered source, its run's results and the time around its trigger. */
    record Ingestion(long source, AdapterResult verified, AdapterResult submitted, AdapterResult redeployed,
                     AdapterResult triggered, AdapterResult status, long triggeredFrom, long triggeredTo) {}

    /**
     * Static because JUnit builds a new test instance per test method; it is set once by
     * ingested() and reused by every later caller.
     */
    static Ingestion ingestion;

    @Autowired
    JdbcTemplate jdbc;

    @Value("${stubs.openmetadata.token}")
    String openMetadataToken;

    @Value("${datagov.m2.secret-root}")
    Path secretRoot;

    /**
     * 32 lowercase hex characters from a random UUID with its dashes removed, used for request
     * ids, idempotency keys and unique name suffixes.
     */
    static String hex() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    MetadataIngestionAdapterService adapter() {
        return dubbo(MetadataIngestionAdapterService.class, GROUP, "1.1.0");
    }

    /**
     * The 1 and 100 are the admin user and organisation that registerSource uses; version 0 is
     * what a bound call must carry for a freshly registered source, and the tests show that
     * version 1 is refused as DATA_SOURCE_BINDING_INVALID.
     */
    static DataSourceBinding binding(long source, long version) {
        return new DataSourceBinding(1, 100, source, version);
    }

    static MySqlConnection connection(String secretRef) {
        // Points at the same host, port, database and user as the registered source; the password
        // comes from the secret reference, not from this record.
        return new MySqlConnection("MYSQL", "127.0.0.1:3306", DB, "datagov", secretRef);
    }

    /** Registers the MariaDB source as admin (user 1, organisation 100) and, when asked, runs its connection test. */
    long registerSource(boolean tested) {
        String admin = login("admin", "admin123");
        // Creates the source with an 8-character random name suffix and a fresh idempotency key,
        // so repeated runs never clash with an earlier registration, and returns data.id from the
        // response.
        long id = call("POST", SOURCES, admin, """
                {"name":"om-%s","type":"MYSQL","host":"127.0.0.1","port":3306,"databaseName":"%s",
                 "userName":"datagov","password":"datagov"}""".formatted(hex().substring(0, 8), DB),
                "Idempotency-Key", "om-" + hex(), "X-Forwarded-Proto", "https").body().path("data").path("id").asLong();
        // Bound ingestion commands require a tested source, so only the untested case in the
        // refusal test skips this step.
        if (tested) {
            call("POST", SOURCES + "/" + id + "/connection-tests", admin, "{\"reason\":\"check\"}", "Idempotency-Key",
                    "om-" + hex());
        }
        return id;
    }

    /** I1 once for the class: verify, submit, bound re-deploy, bound trigger and the run's status. */
    synchronized Ingestion ingested() {
        // Returns the cached run without touching the database or adapter again, so the first
        // caller pays for the whole ingestion.
        if (ingestion != null) return ingestion;
        // IF NOT EXISTS makes the schema setup repeatable across runs against the same MariaDB;
        // the tables never receive rows because ingestion only reads their structure.
        jdbc.execute("CREATE DATABASE IF NOT EXISTS " + DB);
        jdbc.execute("CREATE TABLE IF NOT EXISTS " + DB + ".customer (id INT PRIMARY KEY, name VARCHAR(64) NOT NULL, "
                + "phone VARCHAR(32))");
        jdbc.execute("CREATE TABLE IF NOT EXISTS " + DB + ".orders (id BIGINT PRIMARY KEY, customer_id INT, "
                + "amount DECIMAL(10,2))");
        var adapter = adapter();
        long source = registerSource(true);
        // The secret reference stored for the registered source lets the unbound submit resolve
        // the same credentials the REST registration saved.
        String secretRef = jdbc.queryForObject("SELECT secret_ref FROM dg_data_source WHERE data_source_id=?",
                String.class, source);
        var verified = adapter.verifyBound(new MetadataIngestionAdapterService.BoundVerifyCommand(hex(), "shop",
                binding(source, 0)));
        // The unbound submit creates the OpenMetadata service and pipeline; its
        // externalServiceName is then passed to the bound submit, which re-deploys that same
        // pipeline instead of creating another one.
        var submitted = adapter.submit(new MetadataIngestionAdapterService.SubmitCommand(hex(), "shop",
                connection(secretRef), null, ONLY_SOURCE, null, false, "0 2 * * *", "Asia/Shanghai"));
        var redeployed = adapter.submitBound(new MetadataIngestionAdapterService.BoundSubmitCommand(hex(), "shop",
                binding(source, 0), submitted.externalServiceName(), null, ONLY_SOURCE, null, false, "0 2 * * *",
                "Asia/Shanghai"));
        // from and to bracket the trigger call; the diagnostics test later queries by this start
        // window instead of by run id.
        long from = System.currentTimeMillis();
        var triggered = adapter.triggerBound(new MetadataIngestionAdapterService.BoundTriggerCommand(hex(),
                binding(source, 0), submitted.externalPipelineId()));
        long to = System.currentTimeMillis();
        // The status is read once, right after the trigger, and the first test expects SUCCEEDED
        // here.
        var status = adapter.status(new StatusQuery(submitted.externalPipelineId(), submitted.externalPipelineFqn(),
                triggered.externalRunId(), null, null));
        return ingestion = new Ingestion(source, verified, submitted, redeployed, triggered, status, from, to);
    }

    /** A call to the OpenMetadata stand-in itself, as its own users would make it. */
    Response openMetadata(String method, String path, String body) {
        return call(method, "/stubs/openmetadata/api/v1" + path, openMetadataToken, body);
    }

    // I1 and the rules it rests on

    @Test
    void ingestionVerifiesSubmitsTriggersAndReadsTheRunOfARegisteredMariaDbSource() {
        Ingestion in = ingested();
        assertThat(in.verified().status()).isEqualTo(AdapterStatus.READY);
        String service = in.submitted().externalServiceName();
        assertThat(in.submitted().status()).isEqualTo(AdapterStatus.SUBMITTED);
        // The pipeline FQN is the service name, then a dot, then "metadata_" followed by the
        // service name again.
        assertThat(in.submitted().externalPipelineFqn()).isEqualTo(service + ".metadata_" + service);
        assertThat(in.redeployed().status()).isEqualTo(AdapterStatus.SUBMITTED);
        // Re-deploying under the same service keeps the pipeline id, which is what lets later
        // calls reuse submitted's ids.
        assertThat(in.redeployed().externalPipelineId()).isEqualTo(in.submitted().externalPipelineId());
        assertThat(in.triggered().status()).isEqualTo(AdapterStatus.RUNNING);
        // The run read the source's two tables into OpenMetadata.
        assertThat(in.status().status()).isEqualTo(AdapterStatus.SUCCEEDED);
        assertThat(in.status().externalRunId()).isEqualTo(in.triggered().externalRunId());
        assertThat(in.status().assetCount()).isEqualTo(2L);
        // The schema FQN is service.DB.DB because the database and the schema segments both carry
        // the MariaDB database name; the tables are listed as customer then orders.
        assertThat(openMetadata("GET", "/tables?databaseSchema=" + service + "." + DB + "." + DB, null).body()
                .path("data")).extracting(table -> table.path("name").asText()).containsExactly("customer", "orders");

        var adapter = adapter();
        String secretRef = jdbc.queryForObject("SELECT secret_ref FROM dg_data_source WHERE data_source_id=?",
                String.class, in.source());
        assertThat(adapter.verify(new MetadataIngestionAdapterService.VerifyCommand(hex(), "shop",
                connection(secretRef))).status()).isEqualTo(AdapterStatus.READY);
        // A second, unbound trigger on the same pipeline yields a new run id, and that run also
        // reads as SUCCEEDED.
        var again = adapter.trigger(new MetadataIngestionAdapterService.TriggerCommand(hex(),
                in.submitted().externalPipelineId()));
        assertThat(again.status()).isEqualTo(AdapterStatus.RUNNING);
        assertThat(adapter.status(new StatusQuery(in.submitted().externalPipelineId(),
                in.submitted().externalPipelineFqn(), again.externalRunId(), null, null)).status())
                .isEqualTo(AdapterStatus.SUCCEEDED);
    }

    @Test
    void ingestionRefusesAnUntestedOrChangedSourceAndReportsARejectedConnection() {
        var adapter = adapter();
        // A source registered with registerSource(false) never ran its connection test, so the
        // bound verify fails on the binding before any connection is made.
        var untested = adapter.verifyBound(new MetadataIngestionAdapterService.BoundVerifyCommand(hex(), "shop",
                binding(registerSource(false), 0)));
        assertThat(untested.status()).isEqualTo(AdapterStatus.FAILED);
        assertThat(untested.errorCode()).isEqualTo("DATA_SOURCE_BINDING_INVALID");
        Ingestion in = ingested();
        // Version 1 does not match the registered source's version 0, so the bound trigger is
        // refused even though the pipeline id is valid.
        var stale = adapter.triggerBound(new MetadataIngestionAdapterService.BoundTriggerCommand(hex(),
                binding(in.source(), 1), in.submitted().externalPipelineId()));
        assertThat(stale.errorCode()).isEqualTo("DATA_SOURCE_BINDING_INVALID");

        // The connection test really connects: a wrong password fails its mandatory access step.
        String wrong = "file:///local/om-wrong-password?version=1";
        try {
            // LocalSecrets.write throws a checked IOException, which is rethrown unchecked so the
            // test method needs no throws clause.
            LocalSecrets.write(secretRoot, wrong, "not-the-password");
        } catch (java.io.IOException exception) {
            throw new java.io.UncheckedIOException(exception);
        }
        var rejected = adapter.verify(new MetadataIngestionAdapterService.VerifyCommand(hex(), "shop", connection(wrong)));
        assertThat(rejected.status()).isEqualTo(AdapterStatus.FAILED);
        assertThat(rejected.errorCode()).isEqualTo("OPENMETADATA_TEST_CONNECTION_REJECTED");
    }

    @Test
    void boundIdentityAndStatusRefuseAPipelineOfAnotherIdentity() {
        Ingestion in = ingested();
        var adapter = adapter();
        String id = in.submitted().externalPipelineId();
        String fqn = in.submitted().externalPipelineFqn();
        // Appending "x" to the FQN makes it disagree with the pipeline id, and the pipeline check
        // fails before the service kind is considered.
        assertThat(adapter.resolveBoundIdentity(new MetadataIngestionAdapterService.BoundIdentityCommand(
                binding(in.source(), 0), id, fqn + "x", DB, "customer")).errorCode())
                .isEqualTo("OPENMETADATA_PIPELINE_IDENTITY_MISMATCH");
        // The pipeline's service is a MySQL one, while a product schema is kept in a Doris service.
        assertThat(adapter.resolveBoundIdentity(new MetadataIngestionAdapterService.BoundIdentityCommand(
                binding(in.source(), 0), id, fqn, DB, "customer")).errorCode())
                .isEqualTo("OPENMETADATA_SERVICE_IDENTITY_MISMATCH");
        // With a mismatched FQN the status call answers UNKNOWN and echoes no pipeline id, so no
        // run of another pipeline is reported.
        var other = adapter.status(new StatusQuery(id, fqn + "x", in.triggered().externalRunId(), null, null));
        assertThat(other.status()).isEqualTo(AdapterStatus.UNKNOWN);
        assertThat(other.errorCode()).isEqualTo("OPENMETADATA_PIPELINE_IDENTITY_MISMATCH");
        assertThat(other.externalPipelineId()).isNull();
    }

    // I2

    @Test
    void pipelineStatusDiagnosticReadsARunByItsIdOrItsStartWindow() {
        Ingestion in = ingested();
        String admin = login("admin", "admin123");
        // identity is an unterminated JSON prefix; each request appends its own run id or window
        // fields and the closing brace.
        String identity = "{\"externalPipelineId\":\"%s\",\"externalPipelineFqn\":\"%s\","
                .formatted(in.submitted().externalPipelineId(), in.submitted().externalPipelineFqn());
        var byRun = call("POST", DIAGNOSTICS, admin, identity + "\"externalRunId\":\""
                + in.triggered().externalRunId() + "\"}").body().path("data");
        assertThat(byRun.path("status").asText()).isEqualTo("SUCCEEDED");
        assertThat(byRun.path("identityMatched").asBoolean()).isTrue();
        assertThat(byRun.path("assetCount").asLong()).isEqualTo(2);
        // The upper bound is to plus one millisecond, so a run stamped at exactly to still falls
        // inside the window even if the route treats startedBefore as exclusive.
        var byWindow = call("POST", DIAGNOSTICS, admin, identity + "\"startedAfter\":%d,\"startedBefore\":%d}"
                .formatted(in.triggeredFrom(), in.triggeredTo() + 1)).body().path("data");
        assertThat(byWindow.path("status").asText()).isEqualTo("SUCCEEDED");

        // A window longer than 15 minutes is refused, and so is a user without the reconcile permission.
        assertThat(call("POST", DIAGNOSTICS, admin, identity + "\"startedAfter\":1,\"startedBefore\":900002}")
                .status()).isNotEqualTo(200);
        // The guest is refused with 403 even with a nonsense run id, so the permission check comes
        // before any lookup of the run.
        assertThat(call("POST", DIAGNOSTICS, login("guest", "guest123"), identity + "\"externalRunId\":\"x\"}")
                .status()).isEqualTo(403);
    }

    // T1 and its rules

    MetadataCatalogAdapterService catalog() {
        return dubbo(MetadataCatalogAdapterService.class, GROUP, "1.0.0");
    }

    MetadataCatalogAdapterService.SourceScope scope(Ingestion in, long sourceVersion) {
        // Drops the six-character dg_md_ prefix from the service name; the remainder is the
        // request id the scope must carry to match the pipeline.
        String requestId = in.submitted().externalServiceName().substring("dg_md_".length());
        // The scope repeats user 1 and organisation 100, the source and its version, and the
        // pipeline id and FQN from the shared ingestion.
        return new MetadataCatalogAdapterService.SourceScope(1, 100, 1, 1, in.source(), sourceVersion,
                in.submitted().externalPipelineId(), in.submitted().externalPipelineFqn(), requestId);
    }

    @Test
    void catalogPagesReadsAndEditsTheIngestedTables() {
        Ingestion in = ingested();
        var catalog = catalog();
        String schema = in.submitted().externalServiceName() + "." + DB + "." + DB;
        // The last PageQuery argument filters by the schema FQN service.DB.DB, so only the two
        // ingested tables come back.
        var page = catalog.page(new PageQuery(EntityType.TABLE, 10, null, null, null, null, schema));
        assertThat(page.items()).extracting(CatalogItem::name).containsExactly("customer", "orders");
        // customer is first because the page is asserted to be ordered customer, orders.
        String customer = page.items().getFirst().externalId();
        var detail = catalog.detail(new MetadataCatalogAdapterService.DetailQuery(EntityType.TABLE, customer));
        assertThat(detail.technical().fields()).extracting(MetadataCatalogAdapterService.TechnicalField::name)
                .containsExactly("id", "name", "phone");
        assertThat(detail.technical().constraints()).containsExactly("PRIMARY_KEY");

        // The update passes the detail's externalVersion; the refusal test shows a version that
        // does not match is rejected with OPENMETADATA_VERSION_CONFLICT.
        var described = catalog.update(new UpdateCommand(EntityType.TABLE, customer, UpdateKind.BUSINESS,
                detail.item().externalVersion(), new MetadataCatalogAdapterService.BusinessUpdate("Customers",
                "All customers", List.of("Business.Customer")), null));
        assertThat(described.item().displayName()).isEqualTo("Customers");
        // Owner candidates are searched by "steward" and the first match's external id is used as
        // the owner.
        String steward = catalog.candidates(new MetadataCatalogAdapterService.CandidateQuery(CandidateKind.OWNER_USER,
                10, null, "steward")).items().getFirst().externalId();
        String sales = catalog.candidates(new MetadataCatalogAdapterService.CandidateQuery(CandidateKind.DOMAIN, 10,
                null, null)).items().getFirst().externalId();
        // Passes the version returned by the business update, not the detail's, because that
        // update changed the entity's version.
        var managed = catalog.update(new UpdateCommand(EntityType.TABLE, customer, UpdateKind.MANAGEMENT,
                described.item().externalVersion(), null, new MetadataCatalogAdapterService.ManagementUpdate(
                new MetadataCatalogAdapterService.OwnerRef(CandidateKind.OWNER_USER, steward), null, List.of(sales),
                List.of("PII.Sensitive"))));
        assertThat(managed.management().owners()).extracting(MetadataCatalogAdapterService.Reference::name)
                .containsExactly("steward");
        assertThat(managed.management().securityTags()).extracting(MetadataCatalogAdapterService.LabelRef::fullyQualifiedName)
                .containsExactly("PII.Sensitive");
        // The business labels stay when the management ones are replaced.
        assertThat(managed.business().glossaryTerms()).extracting(MetadataCatalogAdapterService.LabelRef::fullyQualifiedName)
                .containsExactly("Business.Customer");
        assertThat(managed.operational().changeSummary()).isNotNull();

        // Scoped to the source: single names below its service, found by keyword.
        var scoped = catalog.scopedPage(scope(in, 0), new PageQuery(EntityType.TABLE, 10, null, "cust", null, DB, DB));
        assertThat(scoped.items()).extracting(CatalogItem::externalId).containsExactly(customer);
        assertThat(catalog.scopedDetail(scope(in, 0), new MetadataCatalogAdapterService.DetailQuery(EntityType.TABLE,
                customer)).item().displayName()).isEqualTo("Customers");
    }

    @Test
    void catalogRefusesAStaleVersionAForeignScopeAndPagesOutOfBounds() {
        Ingestion in = ingested();
        var catalog = catalog();
        String service = in.submitted().externalServiceName();
        // Page size 1 with the service name as the search text splits the two tables over two
        // pages.
        var first = catalog.page(new PageQuery(EntityType.TABLE, 1, null, service, null, null, null));
        assertThat(first.items()).hasSize(1);
        // A search query issues cursors prefixed "search:"; the second page uses it and, being the
        // last, returns a null cursor.
        assertThat(first.after()).startsWith("search:");
        var second = catalog.page(new PageQuery(EntityType.TABLE, 1, first.after(), service, null, null, null));
        assertThat(second.items()).extracting(CatalogItem::name).containsExactly("orders");
        assertThat(second.after()).isNull();
        // A search cursor serves only the search that issued it; page sizes are 1 to 100.
        assertThatThrownBy(() -> catalog.page(new PageQuery(EntityType.TABLE, 1, first.after(), "orders", null, null,
                null))).isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> catalog.page(new PageQuery(EntityType.TABLE, 101, null, null, null, null, null)))
                .isInstanceOf(IllegalArgumentException.class);

        String orders = second.items().getFirst().externalId();
        // 0.05 does not match the entity's current version, so the update is refused with
        // IllegalStateException before any change.
        assertThatThrownBy(() -> catalog.update(new UpdateCommand(EntityType.TABLE, orders, UpdateKind.BUSINESS, 0.05,
                new MetadataCatalogAdapterService.BusinessUpdate(null, "x", List.of()), null)))
                .isInstanceOf(IllegalStateException.class).hasMessage("OPENMETADATA_VERSION_CONFLICT");
        // A scope whose source version moved on, or whose pipeline belongs to another request, is refused.
        assertThatThrownBy(() -> catalog.scopedPage(scope(in, 1), new PageQuery(EntityType.TABLE, 10, null, null,
                null, null, null))).hasMessage("OPENMETADATA_SOURCE_SCOPE_MISMATCH");
        // Same source and pipeline as the shared scope, but a random request id that does not come
        // from the service name.
        var foreign = new MetadataCatalogAdapterService.SourceScope(1, 100, 1, 1, in.source(), 0,
                in.submitted().externalPipelineId(), in.submitted().externalPipelineFqn(), hex());
        assertThatThrownBy(() -> catalog.scopedDetail(foreign, new MetadataCatalogAdapterService.DetailQuery(
                EntityType.TABLE, orders))).hasMessage("OPENMETADATA_SOURCE_SCOPE_MISMATCH");
    }

    // T2

    @Test
    void lineageReadsTheGraphOfAnIngestedTableWithItsColumnMappings() {
        Ingestion in = ingested();
        String schema = in.submitted().externalServiceName() + "." + DB + "." + DB;
        // Table ids are read straight from OpenMetadata by FQN, independently of the adapters
        // under test.
        String customer = openMetadata("GET", "/tables/name/" + schema + ".customer", null).body().path("id").asText();
        String orders = openMetadata("GET", "/tables/name/" + schema + ".orders", null).body().path("id").asText();
        // Writes one edge customer to orders, mapping customer.id to orders.customer_id, so orders
        // has exactly one upstream table.
        openMetadata("PUT", "/lineage", """
                {"edge":{"fromEntity":{"id":"%s","type":"table"},"toEntity":{"id":"%s","type":"table"},
                 "lineageDetails":{"columnsLineage":[{"fromColumns":["%s.customer.id"],"toColumn":"%s.orders.customer_id"}]}}}"""
                .formatted(customer, orders, schema, schema));
        var lineage = dubbo(MetadataLineageAdapterService.class, GROUP, "1.0.0");

        // Reads the graph around orders; with the single edge, nodes are orders then customer, and
        // the edge appears as upstream of the root.
        var graph = lineage.lineage(new LineageQuery(MetadataLineageAdapterService.EntityType.TABLE, orders, 1, 1));
        assertThat(graph.root().name()).isEqualTo("orders");
        assertThat(graph.nodes()).extracting(MetadataLineageAdapterService.LineageNode::externalId)
                .containsExactly(orders, customer);
        assertThat(graph.upstreamEdges()).containsExactly(new MetadataLineageAdapterService.LineageEdge(customer, orders));
        assertThat(graph.fieldMappings()).containsExactly(new MetadataLineageAdapterService.FieldMapping(customer,
                schema + ".customer.id", orders, schema + ".orders.customer_id"));
        assertThat(graph.truncated()).isFalse();
        // Lineage candidates match on an FQN prefix; schema plus ".ord" selects only orders.
        assertThat(lineage.candidates(new MetadataLineageAdapterService.CandidateQuery(
                MetadataLineageAdapterService.EntityType.TABLE, 10, null, schema + ".ord")).items())
                .extracting(MetadataLineageAdapterService.Candidate::externalId).containsExactly(orders);
        assertThat(lineage.launch().componentKey()).isEqualTo("openmetadata");
        // The same query with trailing numbers 4 and 0 is refused with IllegalArgumentException.
        assertThatThrownBy(() -> lineage.lineage(new LineageQuery(MetadataLineageAdapterService.EntityType.TABLE,
                orders, 4, 0))).isInstanceOf(IllegalArgumentException.class);
    }

    // T3

    @Test
    void typeCatalogListsEntityTypesAndReadsATypesCustomProperties() {
        var types = dubbo(OpenMetadataTypeCatalogService.class, GROUP, "1.0.0");
        // Entity types filtered by "schema" return only databaseSchema, up to 10 results.
        var listed = types.list(new OpenMetadataTypeCatalogService.TypeCatalogQuery(TypeCategory.ENTITY, 10, "schema"));
        assertThat(listed.status()).isEqualTo(CatalogStatus.AVAILABLE);
        assertThat(listed.types()).extracting(OpenMetadataTypeCatalogService.TypeSummary::name)
                .containsExactly("databaseSchema");

        // A custom property added in OpenMetadata is read back with its type.
        String table = openMetadata("GET", "/metadata/types/name/table", null).body().path("id").asText();
        String string = openMetadata("GET", "/metadata/types/name/string", null).body().path("id").asText();
        // A random six-character suffix gives each run a new property name, so an earlier run's
        // property on the table type cannot satisfy the check.
        String property = "steward" + hex().substring(0, 6);
        // Adds the property to the table type in OpenMetadata, typed by the string type's id.
        openMetadata("PUT", "/metadata/types/" + table,
                "{\"name\":\"%s\",\"propertyType\":{\"id\":\"%s\",\"type\":\"type\"}}".formatted(property, string));
        var definition = types.get(new TypeDefinitionQuery("table"));
        assertThat(definition.status()).isEqualTo(CatalogStatus.AVAILABLE);
        // The summary repeats the property name in its first two fields and carries the string
        // type's id and name; contains is used because earlier runs may have left other
        // properties.
        assertThat(definition.customProperties()).contains(new OpenMetadataTypeCatalogService.CustomPropertySummary(
                property, property, string, "string"));

        // A field type is no entity definition; an unknown type is not found.
        assertThat(types.get(new TypeDefinitionQuery("string")).errorCode())
                .isEqualTo("OPENMETADATA_TYPE_RESPONSE_INCOMPLETE");
        assertThat(types.get(new TypeDefinitionQuery("nosuchType")).errorCode()).isEqualTo("OPENMETADATA_TYPE_NOT_FOUND");
    }
}
