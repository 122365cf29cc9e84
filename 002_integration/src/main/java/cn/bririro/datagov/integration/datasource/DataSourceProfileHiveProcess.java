/*
 * Lists Hive metadata by running a worker in a separate short-lived JVM process, with at most two
 * such jobs at a time. execute validates the query and cursor, takes a slot under the admission
 * lock and hands the job to a lifecycle thread, then waits until the 8-second work deadline. run
 * encodes the request with the credential, starts the child, and uses two pipe tasks: one writes
 * the request frame to its stdin and one reads the response frame from its stdout. The result is
 * checked against the query before it reaches the caller. Job holds the deadlines, cancel flag and
 * latches that the caller, lifecycle thread and pipe tasks share; close cancels every job and
 * waits up to 10 seconds.
 */
package cn.bririro.datagov.integration.datasource;

import cn.bririro.datagov.integration.api.DataSourceView;
import cn.bririro.datagov.integration.api.datasource.DataSourceObjects;
import cn.bririro.datagov.integration.api.datasource.DataSourceProfileBrowseService;
import cn.bririro.datagov.integration.m2.HiveJdbcRuntime;

import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.sql.JDBCType;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.springframework.stereotype.Component;

@Component
public final class DataSourceProfileHiveProcess {
    private final DataSourceObjectConnection connections;
    private final HiveJdbcRuntime hive;
    /**
     * Lock that makes the closing check, permit take, registration and submission one step against
     * close, so close either sees a job in owned or the job is rejected.
     */
    private final Object admission = new Object();
    /**
     * Two permits cap concurrent worker processes; a permit is released only in run's finally or
     * when submission fails.
     */
    private final Semaphore slots = new Semaphore(2);
    /**
     * Jobs admitted but not yet finished; close cancels them and waits on them.
     */
    private final Set<Job> owned = ConcurrentHashMap.newKeySet();
    /**
     * One lifecycle thread per admitted job, so two threads match the two permits.
     */
    private final ExecutorService lifecycle = pool(2, "profile-hive-owner-");
    /**
     * Each job uses two pipe threads (writer and reader), so four cover two concurrent jobs.
     */
    private final ExecutorService pipes = pool(4, "profile-hive-pipe-");
    /**
     * Read without the lock by check and by run's completion, so a close during a job fails that
     * job.
     */
    private volatile boolean closing;

    public DataSourceProfileHiveProcess(DataSourceObjectConnection connections, HiveJdbcRuntime hive) {
        this.connections = connections;
        this.hive = hive;
    }

    private static ExecutorService pool(int count, String name) {
        // At most count threads; a task arriving while they are still finishing earlier work waits
        // in the queue, which the slots keep short. After shutdown execute throws
        // RejectedExecutionException. Idle threads end after 30 seconds.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(count, count, 30L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(),
                Thread.ofPlatform().daemon().name(name, 0).factory(), new ThreadPoolExecutor.AbortPolicy());
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    /**
     * Passes a null object request, so run returns a list of SourceObject rows and the cast holds.
     */
    List<DataSourceProfileBrowseService.SourceObject> read(
            DataSourceView source,
            DataSourceAccessScope scope,
            DataSourceProfileBrowseService.ObjectQuery query,
            String position
    ) throws InterruptedException, ExecutionException, TimeoutException {
        @SuppressWarnings("unchecked")
        List<DataSourceProfileBrowseService.SourceObject> result =
                (List<DataSourceProfileBrowseService.SourceObject>) execute(source, scope, query, position, null);
        return result;
    }

    /**
     * Rejects a non-Hive source, a missing scope or a scope from another org before any work
     * starts; the result is a Preview or a Page depending on the request level.
     */
    Object readObjects(DataSourceView source, DataSourceAccessScope scope, DataSourceObjectRequest request)
            throws InterruptedException, ExecutionException, TimeoutException {
        if (!"HIVE".equals(source.type()) || scope == null || source.orgScopeId() != scope.orgScopeId()) {
            throw DataSourceOperationException.forbidden();
        }
        // No cursor position is used on this path; paging comes from pageNum and limit in the
        // request.
        DataSourceProfileBrowseService.ObjectQuery query = new DataSourceProfileBrowseService.ObjectQuery(
                source.id(), source.version(), request.level(), request.catalog(), request.schema(), request.keyword(),
                null, request.pageSize()
        );
        return execute(source, scope, query, null, request);
    }

    private Object execute(
            DataSourceView source,
            DataSourceAccessScope scope,
            DataSourceProfileBrowseService.ObjectQuery query,
            String position,
            DataSourceObjectRequest objects
    )
            throws InterruptedException, ExecutionException, TimeoutException {
        // Both deadlines count from this instant: work ends 8 s later, cleanup may run until 10 s.
        long started = System.nanoTime();
        Job job = new Job(started);
        // Only the source's own database may be named as catalog, and any schema is rejected.
        if (query.catalog() != null && !source.databaseName().equals(query.catalog())
                || query.schema() != null) {
            throw DataSourceProfileBrowsePolicy.invalid();
        }
        // Parsing the cursor here makes a malformed position fail as invalid before any slot is
        // taken.
        try {
            DataSourceProfileHiveWorker.position(position);
        } catch (IOException | IllegalArgumentException exception) {
            throw DataSourceProfileBrowsePolicy.invalid();
        }
        synchronized (admission) {
            if (closing || !slots.tryAcquire()) {
                throw new RejectedExecutionException("Hive metadata unavailable");
            }
            owned.add(job);
            try {
                // The job is registered before submission so close can cancel it; if execute
                // throws, for example after shutdown, registration and permit are undone.
                lifecycle.execute(() -> run(job, source, scope, query, position, objects));
            } catch (RuntimeException exception) {
                owned.remove(job);
                slots.release();
                throw exception;
            }
        }
        boolean interrupted = false;
        try {
            // A TimeoutException or interrupt here leaves done incomplete and is handled in
            // finally.
            return job.done.get(remaining(job.workDeadline), TimeUnit.NANOSECONDS);
        } catch (InterruptedException exception) {
            interrupted = true;
            throw exception;
        } finally {
            // After a timeout or interrupt, cancel interrupts the lifecycle thread, and the caller
            // waits up to the total deadline for run's cleanup; errors from that wait are dropped
            // so the first exception propagates.
            if (!job.done.isDone()) {
                job.cancel();
                try {
                    job.done.get(remaining(job.totalDeadline), TimeUnit.NANOSECONDS);
                } catch (InterruptedException exception) {
                    interrupted = true;
                } catch (ExecutionException | TimeoutException ignored) {
                }
            }
            // The interrupt flag is restored because a caught InterruptedException cleared it.
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void run(
            Job job,
            DataSourceView source,
            DataSourceAccessScope scope,
            DataSourceProfileBrowseService.ObjectQuery query,
            String position,
            DataSourceObjectRequest objects
    ) {
        // Records the running thread so cancel can interrupt it; a job cancelled before this point
        // interrupts itself here.
        job.attach();
        // Holds the encoded request, which includes the credential; it is zeroed in finally unless
        // it was handed to the writer.
        byte[] frame = null;
        HiveJdbcRuntime.ProfileWorkerFiles artifacts = null;
        Object result = null;
        Throwable failure = null;
        // Each side not submitted counts down ioFinished in finally, so the await there cannot
        // hang.
        boolean writerSubmitted = false;
        boolean readerSubmitted = false;
        try {
            check(job);
            // Trust settings are collected in this process and passed in the request, then cleared
            // once encoded.
            Map<String, String> trust = trustProperties();
            try {
                // The credential is only reachable inside this callback; the request object is
                // erased after encoding whether or not encode succeeds.
                frame = connections.withProfileHiveCredential(source, scope, credential -> {
                    DataSourceProfileHiveWorker.Request request = new DataSourceProfileHiveWorker.Request(
                            source.host(), source.port(), source.databaseName(), source.userName(), credential,
                            "true".equals(source.connectionParameters().get("useSsl")),
                            query.level(), query.catalog(), query.schema(), query.keyword(), position,
                            query.pageSize(), trust
                    );
                    // An object request adds the table, page number and limit for the worker.
                    if (objects != null) {
                        request.browse = new DataSourceProfileHiveWorker.Browse(
                                objects.table(), objects.pageNum(), objects.limit()
                        );
                    }
                    try {
                        return DataSourceProfileHiveWorker.encode(request);
                    } catch (IOException exception) {
                        // The IOException is replaced by a message without detail.
                        throw new IllegalStateException("Hive metadata unavailable");
                    } finally {
                        request.erase();
                    }
                });
            } finally {
                trust.clear();
            }
            check(job);
            // Worker artifacts supply the class path and working directory and are closed in
            // finally.
            artifacts = hive.prepareProfileWorker();
            check(job);
            // Uses the running JRE's java binary, resolved to its real path, and refuses it unless
            // it is an executable regular file.
            Path javaBinary = Path.of(System.getProperty("java.home"), "bin", "java").toRealPath();
            if (!javaBinary.isAbsolute() || !Files.isRegularFile(javaBinary)
                    || !Files.isExecutable(javaBinary)) {
                throw new IOException("JRE unavailable");
            }
            // Small heap, no heap dumps, core dumps, perf data or error files; the worker class is
            // the main class.
            ProcessBuilder builder = new ProcessBuilder(
                    javaBinary.toString(), "-Xms16m", "-Xmx128m",
                    "-XX:-HeapDumpOnOutOfMemoryError", "-XX:-CreateCoredumpOnCrash",
                    "-XX:-UsePerfData", "-XX:ErrorFile=/dev/null", "-Dfile.encoding=UTF-8",
                    "-cp", artifacts.classPath(), DataSourceProfileHiveWorker.class.getName()
            );
            builder.directory(artifacts.directory().toFile());
            // The child gets only a fixed locale and time zone, none of this process's
            // environment.
            builder.environment().clear();
            builder.environment().putAll(Map.of("LANG", "C", "LC_ALL", "C", "TZ", "UTC"));
            // Discarding stderr means nothing has to drain it while the pipes run.
            builder.redirectError(ProcessBuilder.Redirect.DISCARD);
            artifacts.verify();
            check(job);
            Process process = builder.start();
            // Publishing the process lets finally kill it; onExit opens exited, which releases the
            // writer.
            job.process = process;
            process.onExit().thenRun(job.exited::countDown);
            check(job);
            // The writer owns payload from here and zeros it; clearing frame stops finally from
            // zeroing it while the writer may still use it.
            byte[] payload = frame;
            pipes.execute(() -> write(job, process, payload));
            writerSubmitted = true;
            frame = null;
            CompletableFuture<Object> response = new CompletableFuture<>();
            pipes.execute(() -> read(job, process, response, objects != null));
            readerSubmitted = true;
            // Waits for the decoded reply, then for exit code 0 within the remaining work time;
            // either failing gives an IOException.
            Object payloadResult = response.get(remaining(job.workDeadline), TimeUnit.NANOSECONDS);
            if (!process.waitFor(remaining(job.workDeadline), TimeUnit.NANOSECONDS)
                    || process.exitValue() != 0) {
                throw new IOException("Hive metadata unavailable");
            }
            check(job);
            if (objects != null) {
                result = objectResult(source, objects, (DataSourceProfileHiveWorker.ObjectResult) payloadResult);
            } else {
                @SuppressWarnings("unchecked")
                List<DataSourceProfileHiveWorker.Row> rows =
                        (List<DataSourceProfileHiveWorker.Row>) payloadResult;
                // Accepts up to one row beyond pageSize; more means a bad reply.
                if (rows.size() > query.pageSize() + 1) {
                    throw new IOException("Invalid worker result");
                }
                // Each row must sit in the source database with no schema and match the level: at
                // CATALOG a row for database sales must be (sales, null, sales, CATALOG); at TABLE
                // the kind is TABLE or VIEW; any other level rejects every row.
                for (DataSourceProfileHiveWorker.Row row : rows) {
                    if (!source.databaseName().equals(row.catalog()) || row.schema() != null
                            || switch (query.level()) {
                        case "CATALOG" -> !"CATALOG".equals(row.kind())
                                || !row.catalog().equals(row.name());
                        case "TABLE" -> !"TABLE".equals(row.kind()) && !"VIEW".equals(row.kind());
                        default -> true;
                    }) {
                        throw new IOException("Invalid worker result");
                    }
                }
                result = rows.stream()
                        .map(row -> new DataSourceProfileBrowseService.SourceObject(
                                row.catalog(), row.schema(), row.name(), row.kind()))
                        .toList();
            }
        } catch (Throwable exception) {
            // Only DataSourceOperationException keeps its identity; every other failure becomes a
            // generic message.
            failure = exception instanceof DataSourceOperationException ? exception
                    : new IllegalStateException("Hive metadata unavailable");
        } finally {
            if (frame != null) {
                Arrays.fill(frame, (byte) 0);
            }
            if (!writerSubmitted) {
                job.ioFinished.countDown();
            }
            if (!readerSubmitted) {
                job.ioFinished.countDown();
            }
            // Clearing the interrupt flag lets the waits below block; it is restored at the end.
            boolean interrupted = Thread.interrupted();
            Process process = job.process;
            if (process != null) {
                // Kills the child until it is dead, retrying after 100 ms if destroy throws, so no
                // worker outlives the job.
                while (process.isAlive()) {
                    try {
                        process.destroyForcibly();
                        process.waitFor(100L, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException exception) {
                        interrupted = true;
                    } catch (RuntimeException ignored) {
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException exception) {
                            interrupted = true;
                        }
                    }
                }
                process.exitValue();
                // Releases the writer even if the onExit callback has not run yet.
                job.exited.countDown();
                // Streams of sides never submitted are closed here; submitted tasks close theirs.
                if (!writerSubmitted) {
                    try {
                        process.getOutputStream().close();
                    } catch (IOException ignored) {
                    }
                }
                if (!readerSubmitted) {
                    try {
                        process.getInputStream().close();
                    } catch (IOException ignored) {
                    }
                }
                try {
                    process.getErrorStream().close();
                } catch (IOException ignored) {
                }
            }
            // Both pipe tasks end once the child is dead: the reader sees end of stream and the
            // writer is released by exited.
            while (true) {
                try {
                    job.ioFinished.await();
                    break;
                } catch (InterruptedException exception) {
                    interrupted = true;
                }
            }
            // A cleanup failure replaces any result with an error.
            if (artifacts != null) {
                try {
                    artifacts.close();
                } catch (IOException | RuntimeException exception) {
                    failure = new IllegalStateException("Hive metadata cleanup incomplete");
                }
            }
            // Detaching first means a later cancel cannot interrupt this pool thread; the permit
            // is freed before done completes, so a caller that returns can start a new job.
            job.detach();
            owned.remove(job);
            slots.release();
            // A result is delivered only without failure, cancel or close and before the work
            // deadline; a late result is discarded.
            if (failure == null && !job.cancelled && !closing && System.nanoTime() < job.workDeadline) {
                job.done.complete(result);
            } else {
                job.done.completeExceptionally(failure == null
                        ? new IllegalStateException("Hive metadata unavailable")
                        : failure);
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Writes the frame and then keeps stdin open until the child exits; a write error or interrupt
     * cancels the job.
     */
    private static void write(Job job, Process process, byte[] payload) {
        try (OutputStream out = process.getOutputStream()) {
            try {
                DataSourceProfileHiveWorker.writeFrame(out, payload);
            } finally {
                Arrays.fill(payload, (byte) 0);
            }
            job.exited.await();
        } catch (IOException | InterruptedException exception) {
            job.cancel();
            if (exception instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        } finally {
            Arrays.fill(payload, (byte) 0);
            job.ioFinished.countDown();
        }
    }

    /**
     * Reads one frame of at most 262,144 bytes, decodes it for the mode, and requires end of
     * stream after it; any failure becomes a generic IOException.
     */
    private static void read(
            Job job,
            Process process,
            CompletableFuture<Object> response,
            boolean objects
    ) {
        byte[] bytes = null;
        try (InputStream in = process.getInputStream()) {
            bytes = DataSourceProfileHiveWorker.readFrame(in, 262_144);
            Object rows = objects ? DataSourceProfileHiveWorker.objectResponse(bytes)
                    : DataSourceProfileHiveWorker.response(bytes);
            if (in.read() != -1) {
                throw new IOException("Unexpected worker output");
            }
            response.complete(rows);
        } catch (Throwable ignored) {
            response.completeExceptionally(new IOException("Hive metadata unavailable"));
        } finally {
            if (bytes != null) {
                Arrays.fill(bytes, (byte) 0);
            }
            job.ioFinished.countDown();
        }
    }

    static Object objectResult(
            DataSourceView source,
            DataSourceObjectRequest request,
            DataSourceProfileHiveWorker.ObjectResult result
    ) throws IOException {
        boolean preview = "PREVIEW".equals(request.level());
        boolean columns = Set.of("COLUMN", "METADATA_COLUMN").contains(request.level());
        // Totals are capped at 10,000 for METADATA_COLUMN and 2,000 otherwise. Preview and column
        // levels carry no objects, other levels no fields; only preview carries samples (at most one
        // beyond limit, which tells whether a further page exists), and then total must equal the
        // sample count.
        if (result == null || result.total() > ("METADATA_COLUMN".equals(request.level()) ? 10_000 : 2_000)
                || result.objects().size() > request.pageSize()
                || result.fields().size() > (preview ? 128 : request.pageSize())
                || result.samples().size() > request.limit() + 1
                || (preview || columns ? !result.objects().isEmpty() : !result.fields().isEmpty())
                || (!preview && !result.samples().isEmpty())
                || (preview && result.total() != result.samples().size())
                || (preview && result.fields().isEmpty())
                || (!preview && result.total() < (columns ? result.fields().size() : result.objects().size()))) {
            throw new IOException("Invalid worker result");
        }
        // Each object must lie in the source database with no schema and match the level; at
        // SCHEMA the only accepted row is kind SCHEMA named "--".
        for (var row : result.objects()) {
            boolean inTree = source.databaseName().equals(row.catalog()) && row.schema() == null;
            if (!inTree || switch (request.level()) {
                case "CATALOG" -> !"CATALOG".equals(row.kind())
                        || !source.databaseName().equals(row.name());
                case "SCHEMA" -> !"SCHEMA".equals(row.kind())
                        || !"--".equals(row.name());
                case "TABLE" -> !Set.of("TABLE", "VIEW").contains(row.kind());
                default -> true;
            }) {
                throw new IOException("Invalid worker result");
            }
        }
        // A JDBC type code that JDBCType does not know is reported as OTHER.
        var fields = result.fields().stream().map(column -> {
            String type;
            try {
                type = JDBCType.valueOf(column.jdbcType()).getName();
            } catch (IllegalArgumentException exception) {
                type = "OTHER";
            }
            return new DataSourceObjects.Column(
                    column.name(), type, column.ordinal(), column.nullable(), column.masked(),
                    column.nativeType(), column.precision(), column.scale(), column.octets(), column.comment()
            );
        }).toList();
        // With pageSize 50 and 51 samples, hasNext is true and the first 50 samples are returned.
        if (preview) {
            boolean hasNext = result.samples().size() > request.pageSize();
            var page = hasNext ? result.samples().subList(0, request.pageSize()) : result.samples();
            return DataSourceObjectJdbc.bounded(new DataSourceObjects.Preview(
                    fields, List.copyOf(page), request.pageNum(), request.pageSize(), hasNext));
        }
        // Column levels return fields as the page content with the worker's total.
        if (columns) {
            return DataSourceObjectJdbc.bounded(new DataSourceObjects.Page(
                    fields, result.total(), request.pageNum(), request.pageSize()));
        }
        var rows = result.objects().stream()
                .map(row -> new DataSourceObjects.ObjectEntry(
                        row.catalog(), row.schema(), row.name(), row.kind()))
                .toList();
        return DataSourceObjectJdbc.bounded(new DataSourceObjects.Page(
                rows, result.total(), request.pageNum(), request.pageSize()));
    }

    /**
     * Fails if any TLS or security system property outside TRUST_KEYS is set, or a custom socket
     * factory is configured; copies set TRUST_KEYS values up to 8,192 characters, resolving a
     * trust store path to its real path unless it is NONE.
     */
    private static Map<String, String> trustProperties() throws IOException {
        for (String key : System.getProperties().stringPropertyNames()) {
            if (!DataSourceProfileHiveWorker.TRUST_KEYS.contains(key)
                    && (key.startsWith("javax.net.ssl.") || key.startsWith("java.security.")
                    || key.startsWith("jdk.tls.") || key.startsWith("jdk.security.")
                    || key.startsWith("jsse.") || key.startsWith("com.sun.net.ssl.")
                    || key.startsWith("com.sun.security."))) {
                throw new IOException("Unsupported TLS runtime configuration");
            }
        }
        if (Security.getProperty("ssl.SocketFactory.provider") != null) {
            throw new IOException("Unsupported TLS runtime configuration");
        }
        Map<String, String> result = new LinkedHashMap<>();
        for (String key : DataSourceProfileHiveWorker.TRUST_KEYS) {
            String value = System.getProperty(key);
            if (value == null) {
                continue;
            }
            if (value.length() > 8_192) {
                throw new IOException("Unsupported TLS runtime configuration");
            }
            if ("javax.net.ssl.trustStore".equals(key) && !"NONE".equals(value)) {
                value = Path.of(value).toRealPath().toString();
            }
            result.put(key, value);
        }
        return result;
    }

    /**
     * Cancellation, close and interrupt all surface as InterruptedException; remaining adds a
     * TimeoutException once the work deadline has passed.
     */
    private void check(Job job) throws InterruptedException, TimeoutException {
        if (closing || job.cancelled || Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
        remaining(job.workDeadline);
    }

    /**
     * Returns nanoseconds left, or throws once none remain, so a zero or negative wait is never
     * passed on.
     */
    private static long remaining(long deadline) throws TimeoutException {
        long nanos = deadline - System.nanoTime();
        if (nanos <= 0L) {
            throw new TimeoutException();
        }
        return nanos;
    }

    /**
     * Under the admission lock it sets closing, cancels jobs and stops the lifecycle pool, so no
     * job is admitted afterwards; it then waits for jobs until one shared 10-second deadline,
     * stopping at the first timeout or interrupt, and shuts the pipes last.
     */
    @PreDestroy
    public void close() {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10L);
        synchronized (admission) {
            closing = true;
            owned.forEach(Job::cancel);
            lifecycle.shutdown();
        }
        boolean interrupted = false;
        for (Job job : List.copyOf(owned)) {
            try {
                job.done.get(remaining(deadline), TimeUnit.NANOSECONDS);
            } catch (InterruptedException exception) {
                interrupted = true;
                break;
            } catch (ExecutionException ignored) {
            } catch (TimeoutException exception) {
                break;
            }
        }
        pipes.shutdown();
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * State shared by the caller, the lifecycle thread and both pipe tasks of one admitted
     * request.
     */
    private static final class Job {
        final long workDeadline;
        final long totalDeadline;
        final CompletableFuture<Object> done = new CompletableFuture<>();
        /**
         * Opened by onExit or by run's finally, whichever comes first.
         */
        final CountDownLatch exited = new CountDownLatch(1);
        /**
         * Counted down once by the writer and once by the reader, or by run for a side never
         * submitted.
         */
        final CountDownLatch ioFinished = new CountDownLatch(2);
        volatile Process process;
        volatile Thread thread;
        volatile boolean cancelled;

        Job(long started) {
            this.workDeadline = started + TimeUnit.SECONDS.toNanos(8L);
            this.totalDeadline = started + TimeUnit.SECONDS.toNanos(10L);
        }

        /**
         * Synchronized with cancel so a cancel that lands before attach still interrupts the
         * thread.
         */
        synchronized void attach() {
            this.thread = Thread.currentThread();
            if (cancelled) {
                this.thread.interrupt();
            }
        }

        synchronized void detach() {
            this.thread = null;
        }

        synchronized void cancel() {
            cancelled = true;
            if (thread != null) {
                thread.interrupt();
            }
        }
    }
}
