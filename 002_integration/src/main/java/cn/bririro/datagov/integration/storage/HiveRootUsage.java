/*
 * Bytes and file count under one location. The shorter form assumes zero files.
 */
package cn.bririro.datagov.integration.storage;

record HiveRootUsage(String location, long usedBytes, long fileCount) {
    HiveRootUsage(String location, long usedBytes) {
        this(location, usedBytes, 0L);
    }
}
