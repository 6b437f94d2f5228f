// Stand-in for the host platform's filter builder: holds the filter built from a stored condition.
package kd.bos.entity.filter;

import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final QFilter qFilter;

    public FilterBuilder(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
