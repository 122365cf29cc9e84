package cn.bririro.datagov.integration.api.datasource;

/** Columns of a Oracle source, marked so that batch collection reads them as Oracle types. */
public final class OracleBatchTypes {
    private OracleBatchTypes() {
    }

    public static DataSourceObjects.Column mark(DataSourceObjects.Column column) {
        return BatchTextTypes.mark("ORACLE", column);
    }
}
