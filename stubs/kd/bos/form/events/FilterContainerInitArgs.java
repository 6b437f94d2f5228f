// Stand-in for the host platform's list filter-panel init event: the filter columns, made when asked for.
package kd.bos.form.events;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs {
    private final Map<String, FilterColumn> columns = new LinkedHashMap<>();

    public FilterColumn getFilterColumn(String fieldName) {
        FilterColumn column = columns.get(fieldName);
        if (column == null) {
            column = new FilterColumn(fieldName);
            columns.put(fieldName, column);
        }
        return column;
    }

    public Map<String, FilterColumn> getFilterColumns() {
        return columns;
    }
}
