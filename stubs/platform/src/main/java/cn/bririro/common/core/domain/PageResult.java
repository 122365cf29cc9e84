// Stand-in for the platform's page envelope: one page of rows and the total count.
package cn.bririro.common.core.domain;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class PageResult<T> implements Serializable {
    private List<T> rows;
    private long total;

    public static <T> PageResult<T> build(List<T> rows, long total) {
        PageResult<T> page = new PageResult<>();
        page.setRows(rows);
        page.setTotal(total);
        return page;
    }
}
