// Stand-in for the platform's operation-log business types.
package cn.bririro.common.log.enums;

public enum BusinessType {
    OTHER, INSERT, UPDATE, DELETE, GRANT
}
