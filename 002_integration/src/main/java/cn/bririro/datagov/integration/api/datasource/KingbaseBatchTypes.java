package cn.bririro.datagov.integration.api.datasource;

/** Columns of a Kingbase source, marked so that batch collection reads them as Kingbase types. */
public final class KingbaseBatchTypes {
    private KingbaseBatchTypes() {
    }

    public static DataSourceObjects.Column mark(DataSourceObjects.Column column) {
        return BatchTextTypes.mark("KINGBASE", column);
    }
}
