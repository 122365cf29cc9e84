/*
 * Checks the version pair a workbench receipt carries. The two metadata types in NATIVE_TYPES need
 * a decimal string version and no integer; every other type needs a non-negative integer and no
 * string.
 */
package cn.bririro.datagov.integration.aiassistant;

import java.math.BigDecimal;
import java.util.Set;

final class WorkbenchReceiptVersions {

    private WorkbenchReceiptVersions() {
    }

    static final Set<String> NATIVE_TYPES = Set.of("METADATA_BUSINESS", "METADATA_MANAGEMENT");

    static void validate(String type, Long integer, String nativeVersion) {
        if (NATIVE_TYPES.contains(type)) {
            if (integer != null || nativeVersion == null || !nativeVersion.matches("(?:0|[1-9][0-9]{0,15})(?:\\.[0-9]{1,10})?")) {
                throw AiProviderDomainException.invalid("元数据成果需要原生小数版本");
            }
            var decimal = new BigDecimal(nativeVersion);
            // The string must be canonical and must survive a round trip through double. "2.50"
            // fails on its trailing zero, and "9999999999999999" fails because its nearest double
            // is 1.0E16.
            if (decimal.precision() > 18 || !decimal.stripTrailingZeros().toPlainString().equals(nativeVersion)
                    || !Double.isFinite(decimal.doubleValue())
                    || BigDecimal.valueOf(decimal.doubleValue()).compareTo(decimal) != 0) {
                throw AiProviderDomainException.invalid("元数据版本不可精确回读");
            }
        } else if (integer == null || integer < 0 || nativeVersion != null) {
            throw AiProviderDomainException.invalid("业务成果整数版本无效");
        }
    }
}
