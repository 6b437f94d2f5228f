// Stand-in for the host platform's list filter column: a field and its default values.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilterColumn {
    private final String fieldName;
    private final List<Object> defaultValues = new ArrayList<>();

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setDefaultValues(Object... values) {
        defaultValues.clear();
        if (values != null) {
            defaultValues.addAll(Arrays.asList(values));
        }
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }
}
