package cn.bririro.datagov.integration.api.datasource;

/** Columns of a SQL Server source, marked so that batch collection reads them as SQL Server types. */
public final class SqlServerBatchTypes {
    private SqlServerBatchTypes() {
    }

    public static DataSourceObjects.Column mark(DataSourceObjects.Column column) {
        return BatchTextTypes.mark("SQLSERVER", column);
    }
}
