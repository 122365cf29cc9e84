/*
 * Source contract used by the physical-space adapter: exists and create are required. databases
 * throws UnsupportedOperationException unless an implementation overrides it.
 */
package cn.bririro.datagov.integration.storage;

import cn.bririro.datagov.integration.api.storage.StoragePhysicalSpaceCommand;

import java.util.List;

interface DorisPhysicalSpaceSource {
    default List<String> databases(StoragePhysicalSpaceCommand command) {
        throw new UnsupportedOperationException("Database discovery is unavailable");
    }

    boolean exists(StoragePhysicalSpaceCommand command);

    void create(StoragePhysicalSpaceCommand command);
}
