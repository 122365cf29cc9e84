package cn.bririro.datagov.integration.api.datasource;

/** Columns of a Dameng source, marked so that batch collection reads them as Dameng types. */
public final class DamengBatchTypes {
    private DamengBatchTypes() {
    }

    public static DataSourceObjects.Column mark(DataSourceObjects.Column column) {
        return BatchTextTypes.mark("DAMENG", column);
    }
}
