/*
 * Turns an untyped request body into a validated object-browse or preview request. It rejects
 * unknown keys, out-of-range numbers and names that do not fit the chosen level, and every failure
 * throws the same validation exception.
 */
package cn.bririro.datagov.integration.datasource;

import java.util.Map;
import java.util.Set;

public record DataSourceObjectRequest(String level, String catalog, String schema, String table, String keyword, int pageNum, int pageSize, int limit) {
    public static DataSourceObjectRequest parse(Map<String, Object> body, boolean preview) { return parse(body, preview, false); }
    static DataSourceObjectRequest parse(Map<String, Object> body, boolean preview, boolean mysqlTablePaging) {
        // Preview bodies may carry limit but not level or keyword, and browse bodies the reverse;
        // an empty body passes this check.
        Set<String> keys = preview ? Set.of("projectId","catalog","schema","table","pageNum","pageSize","limit") : Set.of("projectId","level","catalog","schema","table","keyword","pageNum","pageSize");
        if (body == null || !keys.containsAll(body.keySet())) throw invalid();
        // projectId is range-checked and then discarded.
        if (body.containsKey("projectId")) integer(body, "projectId", 0, 1, Long.MAX_VALUE);
        String level = preview ? "PREVIEW" : text(body, "level", 16); if (level == null || !Set.of("CATALOG","SCHEMA","TABLE","COLUMN","PREVIEW").contains(level) || (!preview && "PREVIEW".equals(level))) throw invalid();
        // limit defaults to 50 and pageSize defaults to limit, so a browse body, which cannot send
        // limit, gets a pageSize of 50 when it omits one.
        int limit = (int)integer(body, "limit", 50, 1, 100), pageSize=(int)integer(body,"pageSize",limit,1,100);
        // pageNum is capped at 100, except for MySQL-style table browsing outside preview, where
        // it may reach Integer.MAX_VALUE.
        DataSourceObjectRequest request = new DataSourceObjectRequest(level, text(body,"catalog",128), text(body,"schema",128), text(body,"table",128), text(body,"keyword",64), (int)integer(body,"pageNum",1,1,mysqlTablePaging && !preview && "TABLE".equals(level) ? Integer.MAX_VALUE : 100), pageSize, limit);
        if ((preview || "COLUMN".equals(level)) && request.table == null) throw invalid();
        // a level must not carry names of its own or deeper levels
        if (("CATALOG".equals(level) && (request.catalog != null || request.schema != null || request.table != null)) || ("SCHEMA".equals(level) && (request.schema != null || request.table != null)) || ("TABLE".equals(level) && request.table != null)) throw invalid();
        return request;
    }
    /**
     * An absent key takes the fallback, but a key present with a null value is invalid. Only 1 to
     * 19 ASCII digits pass, so -1 and 5.0 fail, and 9999999999999999999 overflows parseLong and is
     * rejected as well.
     */
    private static long integer(Map<String,Object> body, String key, long fallback, long min, long max){ Object value=body.get(key); if(value==null&&!body.containsKey(key)) return fallback; if(value==null||!value.toString().matches("[0-9]{1,19}")) throw invalid(); try{long parsed=Long.parseLong(value.toString()); if(parsed<min||parsed>max) throw invalid(); return parsed;}catch(NumberFormatException exception){throw invalid();}}
    /**
     * Absent and null names both yield null; the length limit counts UTF-16 units, and non-string
     * values are rejected.
     */
    private static String text(Map<String,Object> body,String key,int max){Object value=body.get(key); if(value==null) return null; if(!(value instanceof String s)||s.isBlank()||s.length()>max||s.codePoints().anyMatch(Character::isISOControl)) throw invalid(); return s;}
    /**
     * toString hides every field so that names and paging values stay out of logs.
     */
    public static DataSourceOperationException invalid(){return DataSourceOperationException.validation("浏览参数无效，请重新选择对象");} @Override public String toString(){return "DataSourceObjectRequest[REDACTED]";}
}
