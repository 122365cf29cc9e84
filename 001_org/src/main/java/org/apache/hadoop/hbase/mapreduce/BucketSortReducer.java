/*
 * Reducer that turns delimited text lines grouped by row key into KeyValues and writes them
 * grouped by column and, within a column, newest timestamp first. setup decodes the separator and
 * default timestamp through doSetup, builds the line parser, and calls initPreSortBuckets, which
 * maps each input column to a bucket position sorted by family then qualifier; that mapping must
 * exist before reduce runs. reduce parses each line into one KeyValue per value column, drops it
 * into that column's bucket, and flushes the buckets once their summed heap size reaches the
 * threshold or the lines run out. Bad lines are counted and skipped, or turned into IOExceptions,
 * depending on configuration.
 */
package org.apache.hadoop.hbase.mapreduce;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.KeyValueUtil;
import org.apache.hadoop.hbase.classification.InterfaceAudience;
import org.apache.hadoop.hbase.classification.InterfaceStability;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Base64;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.util.StringUtils;

@InterfaceAudience.Public
@InterfaceStability.Evolving
public class BucketSortReducer
        extends Reducer<ImmutableBytesWritable, ImmutableBytesWritable, ImmutableBytesWritable, KeyValue> {

    /**
     * Default timestamp handed to the parser for each line; it is overwritten with each line's
     * parsed result, so that result becomes the default for the next line.
     */
    private long ts;
    /**
     * Batch budget in bytes, summed from KeyValue heap sizes; 1024 * 1024 * 1024 is 1 GiB, and
     * setup replaces it with reducer.row.threshold when that is set.
     */
    private long threshold = 1024 * 1024 * 1024;
    private Comparator<KeyValue> versionComp = new VersionComparator();
    /**
     * Indexed by sorted bucket position, one list per value column, reused across batches and
     * emptied by clearBuckets.
     */
    private List<KeyValue>[] kvBuckets = null; // One bucket per-CF
    /**
     * Same positions as kvBuckets, but holds a single KeyValue per column for the single-line
     * path.
     */
    private KeyValue[] simpleKVBucket = null; // Only one version per-CF
    /**
     * Maps an input column index to its bucket position; columns that yield no cell keep -1.
     */
    private int[] mappingIndex = null;

    private String separator;

    private Counter badLineCount;

    private boolean skipBadLines;

    private ImportTsv.TsvParser parser;

    private CellCreator kvCreator;

    /**
     * True at each input column index whose field becomes a cell; false for the row key,
     * timestamp, attributes, visibility and TTL columns.
     */
    private boolean[] valueColumns = null;

    public BucketSortReducer() {
    }

    public long getTs() {
        return ts;
    }

    public boolean getSkipBadLines() {
        return skipBadLines;
    }

    public Counter getBadLineCount() {
        return badLineCount;
    }

    /**
     * badLineCount is only assigned in doSetup, so this must not be called before setup has run.
     */
    public void incrementBadLineCount(int count) {
        this.badLineCount.increment(count);
    }

    /**
     * Handles initializing this class with objects specific to it (i.e., the parser).

     * Common initialization that might be leveraged by a subclasses is done in <code>doSetup</code>.
     * Hence a subclass may choose to override this method and call <code>doSetup</code> as
     * well before handling it's own custom params.
     *
     * @param context
     */
    protected void setup(Context context) {
        // doSetup has to run first because the parser built below needs the decoded separator.
        doSetup(context);

        Configuration conf = context.getConfiguration();

        parser = new ImportTsv.TsvParser(conf.get(ImportTsv.COLUMNS_CONF_KEY),
                separator);

        // -1 means the column spec names no row key column; no cells can be built without one, so
        // the task fails here.
        if (parser.getRowKeyColumnIndex() == -1) {
            throw new RuntimeException("No row key column specified");
        }

        kvCreator = new CellCreator(conf);

        // The bucket arrays are sized from the number of comma-separated entries in the column
        // spec.
        initPreSortBuckets(conf.get(ImportTsv.COLUMNS_CONF_KEY).split(",").length);

        threshold = context.getConfiguration().getLong("reducer.row.threshold", 1024 * 1024 * 1024);
    }

    /**
     * Sort the columns into different buckets according to cf:qualifier pairs,
     * according to the order in parser.
     */
    private void initPreSortBuckets(int maxColumns) {
        byte[][] families = new byte[maxColumns][];
        byte[][] qualifiers = new byte[maxColumns][];
        for (int i = 0; i < maxColumns; i++) {
            families[i] = parser.getFamily(i);
            qualifiers[i] = parser.getQualifier(i);
        }
        valueColumns = new boolean[maxColumns];

        ColumnSpec c = null;
        List<ColumnSpec> columnSpecs = new ArrayList<ColumnSpec>(maxColumns);
        for (int i = 0; i < maxColumns; i++) {
            // These special columns feed the row key or cell metadata rather than cell values, so
            // they get no bucket.
            if (i == parser.getRowKeyColumnIndex() || i == parser.getTimestampKeyColumnIndex()
                    || i == parser.getAttributesKeyColumnIndex()
                    || i == parser.getCellVisibilityColumnIndex()
                    || i == parser.getCellTTLColumnIndex()
                    || i == parser.getCellTTLColumnIndex()) {
                valueColumns[i] = false;
            } else {
                valueColumns[i] = true;
                c = new ColumnSpec();
                c.familiy = families[i];
                c.qualifier = qualifiers[i];
                c.familiy = families[i];
                c.qualifier = qualifiers[i];
                c.actualOrder = i;
                columnSpecs.add(c);
            }
        }

        // Example: spec HBASE_ROW_KEY,f:b,f:a gives value columns 1 (f:b) and 2 (f:a); sorting
        // puts f:a first, so mappingIndex becomes [-1, 1, 0].
        Collections.sort(columnSpecs, new CFBucketComparator());
        mappingIndex = new int[maxColumns];
        Arrays.fill(mappingIndex, -1);

        int len = columnSpecs.size();

        // Length counts value columns only, so it is smaller than maxColumns whenever special
        // columns exist.
        kvBuckets = new List[len];
        for (int i = 0; i < len; i++) {
            mappingIndex[columnSpecs.get(i).actualOrder] = i;
            kvBuckets[i] = new LinkedList();
        }

        simpleKVBucket = new KeyValue[len];
    }

    /**
     * Handles common parameter initialization that a subclass might want to leverage.
     *
     * @param context
     */
    protected void doSetup(Context context) {
        Configuration conf = context.getConfiguration();

        // If a custom separator has been used,
        // decode it back from Base64 decode
        separator = conf.get(ImportTsv.SEPARATOR_CONF_KEY);
        if (separator == null) {
            separator = ImportTsv.DEFAULT_SEPARATOR;
        } else {
            // A configured separator is stored Base64-encoded and is decoded here; without one the
            // ImportTsv default is used.
            separator = new String(Base64.decode(separator));
        }

        // Should never get 0 as CSV, so ts should initialize to 0.
        ts = conf.getLong(ImportTsv.TIMESTAMP_CONF_KEY, 0);

        // Bad lines are skipped unless the configuration turns this off.
        skipBadLines = context.getConfiguration().getBoolean(
                ImportTsv.SKIP_LINES_CONF_KEY, true);
        badLineCount = context.getCounter("ImportTsv", "Bad Lines");
    }

    /**
     * Clear the cached buckets
     */
    private void clearBuckets() {
        for (int i = 0; i < kvBuckets.length; i++) {
            kvBuckets[i].clear();
        }
    }

    @Override
    protected void reduce(
            ImmutableBytesWritable rowKey,
            Iterable<ImmutableBytesWritable> lines,
            Context context)
            throws IOException, InterruptedException {

        Iterator<ImmutableBytesWritable> iter = lines.iterator();

        // The path is chosen by whether the iterator reports a value before any line has been
        // read.
        boolean multiVersion = iter.hasNext();

        // Handle non multiVersion cases

        if (!multiVersion) {
            handleSingleVersion(rowKey, iter, context);

        } else {

            // Handle multi-version cases

            handleMultipleVersions(rowKey,iter,context);
        }

    }

    private void handleSingleVersion(ImmutableBytesWritable rowKey
            , Iterator<ImmutableBytesWritable> iter
            , Context context) throws IOException, InterruptedException{
        long curSize = 0;// Current kv bucket actual size
        ImmutableBytesWritable line = null;
        byte[] lineBytes = null;
        ImportTsv.TsvParser.ParsedLine parsed = null;

        Cell cell = null;

        KeyValue kv = null;
        // The shared array is reset so that cells from an earlier row cannot be written for this
        // one.
        Arrays.fill(simpleKVBucket, null);
        curSize= 0 ;
        line = iter.next();
        lineBytes = line.get();
        try {
            parsed = parser.parse(lineBytes, line.getLength());
            // Storing the result back in the field makes it the default passed for later lines.
            ts = parsed.getTimestamp(ts);

            for (int i = 0; i < parsed.getColumnCount(); i++) {

                // Special columns have mappingIndex -1, so they must be skipped before indexing
                // the buckets.
                if (!valueColumns[i]) {
                    continue;
                }

                // Retrieve the KV according to the column

                cell = kvCreator.create(lineBytes,
                        parsed.getRowKeyOffset(),
                        parsed.getRowKeyLength(),
                        parser.getFamily(i),
                        0,
                        parser.getFamily(i).length,
                        parser.getQualifier(i),
                        0,
                        parser.getQualifier(i).length,
                        ts,
                        lineBytes,
                        parsed.getColumnOffset(i),
                        parsed.getColumnLength(i));

                kv = KeyValueUtil.ensureKeyValue(cell);

                // The slot is the column's sorted position, so writing the slots in order emits
                // cells sorted by family and qualifier.
                simpleKVBucket[mappingIndex[i]] = kv;
                curSize += kv.heapSize();
            }
        } catch (ImportTsv.TsvParser.BadTsvLineException badLine) {
            if (skipBadLines) {
                System.err.println(
                        "Bad line." + badLine.getMessage());
                incrementBadLineCount(1);
                // Returning here writes nothing for this row, even if some slots were already
                // filled.
                return;
            }
            throw new IOException(badLine);
        } catch (IllegalArgumentException e) {
            if (skipBadLines) {
                System.err.println(
                        "Bad line." + e.getMessage());
                incrementBadLineCount(1);
                return;
            } else {
                throw new IOException(e);
            }
        }

        // Reports the heap size of the cells built, formatted for humans, as task status.
        context.setStatus("Read (" + StringUtils.humanReadableInt(curSize) + ")");

        for (int i = 0; i < simpleKVBucket.length; i++) {
            context.write(rowKey, simpleKVBucket[i]);
        }

    }

    private void handleMultipleVersions(ImmutableBytesWritable rowKey
            , Iterator<ImmutableBytesWritable> iter
            , Context context) throws IOException, InterruptedException{
        long curSize = 0;// Current kv bucket actual size
        ImmutableBytesWritable line = null;
        byte[] lineBytes = null;
        ImportTsv.TsvParser.ParsedLine parsed = null;

        Cell cell = null;

        KeyValue kv = null;

        // Each pass of this loop builds and writes one batch; the loop repeats until every line of
        // the row is consumed.
        while (iter.hasNext()) {
            clearBuckets();
            curSize = 0;
            // The size is checked only between lines, so a batch can overshoot; with threshold 100
            // and lines of 60 bytes each, the second line brings curSize to 120 and ends the
            // batch.
            while (iter.hasNext() && curSize < threshold) {
                line = iter.next();
                lineBytes = line.get();
                try {
                    parsed = parser.parse(lineBytes, line.getLength());
                    ts = parsed.getTimestamp(ts);

                    for (int i = 0; i < parsed.getColumnCount(); i++) {

                        if (!valueColumns[i]) {
                            continue;
                        }

                        cell = kvCreator.create(lineBytes,
                                parsed.getRowKeyOffset(),
                                parsed.getRowKeyLength(),
                                parser.getFamily(i),
                                0,
                                parser.getFamily(i).length,
                                parser.getQualifier(i),
                                0,
                                parser.getQualifier(i).length,
                                ts,
                                lineBytes,
                                parsed.getColumnOffset(i),
                                parsed.getColumnLength(i));

                        kv = KeyValueUtil.ensureKeyValue(cell);

                        // Every version of a column lands in the same list, so versions are sorted
                        // together below.
                        kvBuckets[mappingIndex[i]].add(kv);
                        curSize += kv.heapSize();
                    }

                } catch (ImportTsv.TsvParser.BadTsvLineException badLine) {
                    if (skipBadLines) {
                        System.err.println(
                                "Bad line." + badLine.getMessage());
                        incrementBadLineCount(1);
                        // A skipped line leaves the batch open and moves on to the next line.
                        continue;
                    }
                    throw new IOException(badLine);
                } catch (IllegalArgumentException e) {
                    if (skipBadLines) {
                        System.err.println(
                                "Bad line." + e.getMessage());
                        incrementBadLineCount(1);
                        continue;
                    }
                    throw new IOException(e);
                }

            }

            context.setStatus("Read (" + StringUtils.humanReadableInt(curSize) + ")");

            // Reduce the key values
            for (int i = 0; i < kvBuckets.length; i++) {
                // Sorting by descending timestamp writes the newest version of each column first.
                Collections.sort(kvBuckets[i], versionComp);
                for (KeyValue temp : kvBuckets[i]) {
                    context.write(rowKey, temp);
                }
                // When lines remain for this row, a null key and null value are written after each
                // bucket, before the next batch starts.
                if (iter.hasNext()) {
                    context.write(null, null);
                }
            }
        }
    }

    // Below are private classes.

    private static class CFBucketComparator implements Comparator<ColumnSpec> {

        @Override
        public int compare(ColumnSpec a, ColumnSpec b) {
            // Bytes.compareTo orders byte arrays lexicographically as unsigned bytes, so family
            // decides first and qualifier breaks ties.
            int c = Bytes.compareTo(a.familiy, b.familiy);

            if (c != 0) {
                return c;
            }

            c = Bytes.compareTo(a.qualifier, b.qualifier);

            return c;
        }
    }

    private static class VersionComparator implements Comparator<KeyValue> {

        @Override
        public int compare(KeyValue a, KeyValue b) {

            // Arguments are swapped to sort descending: timestamps 5 and 9 compare as 9 before 5.
            return Long.compare(b.getTimestamp(), a.getTimestamp());
        }
    }

    private static class ColumnSpec {

        /**
         * Family and qualifier of one value column, with actualOrder keeping its input index so
         * the sorted position can be mapped back.
         */
        byte[] familiy;
        byte[] qualifier;
        int actualOrder;
    }
}
