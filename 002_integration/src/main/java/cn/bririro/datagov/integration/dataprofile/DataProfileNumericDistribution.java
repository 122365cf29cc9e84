/*
 * Collects up to 1000 sampled raw strings for one column and turns the parseable numbers into a
 * distribution summary. Call accept once per sample, then finish once. Nulls and unparseable
 * strings only bump counters, while valid numbers go into the shared values list. finish sorts
 * that list in place, so quantile, histogram and the outlier scan all rely on sorted order. result
 * attaches the counters and fixed method labels.
 */
package cn.bririro.datagov.integration.dataprofile;

import cn.bririro.datagov.governance.api.dataprofile.DataProfileAdapterService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class DataProfileNumericDistribution {
    private final List<BigDecimal> values = new ArrayList<>();
    private long sampleCount; private long nullCount; private long invalidCount;

    void accept(String raw) {
        // The counter rises before the check, so the 1001st call throws; nulls and invalid strings
        // count toward the limit too.
        if (++sampleCount > 1000) throw new IllegalArgumentException("PROFILE_SAMPLE_ROW_LIMIT");
        if (raw == null) { nullCount++; return; }
        BigDecimal value = parse(raw);
        if (value == null) invalidCount++; else values.add(value);
    }

    private static BigDecimal parse(String raw) {
        // The length cap runs before the regex. The pattern takes an optional sign, then digits
        // with an optional fraction or a leading-dot fraction, then an optional exponent, so text
        // such as "NaN", hex or padded strings counts as invalid.
        if (raw.length() > 1024 || !raw.matches("[-+]?(?:\\d+(?:\\.\\d*)?|\\.\\d+)(?:[eE][-+]?\\d+)?")) return null;
        try {
            BigDecimal value = new BigDecimal(raw);
            // The scale is widened to long before abs so that an int scale of Integer.MIN_VALUE
            // cannot stay negative. For example, "1e-500" has scale 500 and is rejected as
            // invalid.
            return value.precision() <= 128 && Math.abs((long) value.scale()) <= 400 ? value : null;
        } catch (NumberFormatException invalid) { return null; }
    }

    DataProfileAdapterService.NumericDistribution finish() {
        // With no valid numbers, every statistic passes through text(null) and comes out null, and
        // both outlier counts are 0.
        if (values.isEmpty()) return result(DataProfileAdapterService.DistributionStatus.NO_VALID_NUMERIC, List.of(), null, null, null, null, null, null, null, 0, 0);
        values.sort(Comparator.naturalOrder());
        BigDecimal min = values.getFirst();
        BigDecimal max = values.getLast();
        BigDecimal q1 = quantile(new BigDecimal("0.25"));
        BigDecimal median = quantile(new BigDecimal("0.5"));
        BigDecimal q3 = quantile(new BigDecimal("0.75"));
        BigDecimal fenceDistance = q3.subtract(q1).multiply(new BigDecimal("1.5"));
        BigDecimal lowerFence = q1.subtract(fenceDistance);
        BigDecimal upperFence = q3.add(fenceDistance);
        // Both scans stop inside the list, because min <= q1, lowerFence <= q1 <= max, and
        // upperFence >= q3 >= min. For 1,2,3,4,100: q1=2, median=3, q3=4, fences -1 and 7,
        // first=0, last=3, which gives one high outlier and an upper bound of 4.
        int first = 0; while (values.get(first).compareTo(lowerFence) < 0) first++;
        int last = values.size() - 1; while (values.get(last).compareTo(upperFence) > 0) last--;
        return result(DataProfileAdapterService.DistributionStatus.AVAILABLE, histogram(min, max), min, max, q1, median, q3, values.get(first), values.get(last), first, values.size() - 1L - last);
    }

    private BigDecimal quantile(BigDecimal probability) {
        // Linear interpolation at h=(n-1)p. For n=4 and p=0.25, h=0.75, so the result is
        // v0+0.75(v1-v0). index+1 is only read when the fraction is nonzero, which means index <
        // n-1.
        BigDecimal h = BigDecimal.valueOf(values.size() - 1L).multiply(probability);
        int index = h.intValue();
        BigDecimal fraction = h.subtract(BigDecimal.valueOf(index));
        if (fraction.signum() == 0) return values.get(index);
        return values.get(index).add(values.get(index + 1).subtract(values.get(index)).multiply(fraction));
    }

    private List<DataProfileAdapterService.HistogramBin> histogram(BigDecimal min, BigDecimal max) {
        // When every value is equal, the result is a single closed bin holding all values.
        if (min.compareTo(max) == 0) return List.of(new DataProfileAdapterService.HistogramBin(text(min), text(max), true, values.size()));
        // Dividing by ten always ends in a finite decimal, so the no-context divide cannot throw.
        BigDecimal width = max.subtract(min).divide(BigDecimal.TEN);
        List<DataProfileAdapterService.HistogramBin> bins = new ArrayList<>();
        int cursor = 0;
        for (int i = 0; i < 10; i++) {
            BigDecimal lower = min.add(width.multiply(BigDecimal.valueOf(i)));
            BigDecimal upper = i == 9 ? max : min.add(width.multiply(BigDecimal.valueOf(i + 1L)));
            int start = cursor;
            while (cursor < values.size() && (i == 9 || values.get(cursor).compareTo(upper) < 0)) cursor++;
            bins.add(new DataProfileAdapterService.HistogramBin(text(lower), text(upper), i == 9, cursor - start));
        }
        return List.copyOf(bins);
    }

    private DataProfileAdapterService.NumericDistribution result(DataProfileAdapterService.DistributionStatus status, List<DataProfileAdapterService.HistogramBin> bins, BigDecimal min, BigDecimal max, BigDecimal q1, BigDecimal median, BigDecimal q3, BigDecimal lower, BigDecimal upper, long lowOutliers, long highOutliers) {
        // The string labels describe this class's own methods: the unordered LIMIT 1000 sample,
        // ten equal-width bins, linear quantiles and observed values within 1.5 IQR.
        return new DataProfileAdapterService.NumericDistribution(1, status, "LIMIT_UNORDERED", 1000, sampleCount, values.size(), nullCount, invalidCount, "EQUAL_WIDTH_10", bins, text(min), text(max), text(q1), text(median), text(q3), text(lower), text(upper), lowOutliers, highOutliers, "TYPE_7_LINEAR", "OBSERVED_WITHIN_1_5_IQR");
    }
    /**
     * Trailing zeros are stripped and plain notation is used, so 1.500 becomes "1.5" and 1E+3
     * becomes "1000".
     */
    private static String text(BigDecimal value) { return value == null ? null : value.stripTrailingZeros().toPlainString(); }
}
