// Stand-in for the host platform's stored multi-language value: one language here.
package kd.bos.dataentity.entity;

public class OrmLocaleValue implements ILocaleString {
    private final String text;

    public OrmLocaleValue(String text) {
        this.text = text;
    }

    public String getLocaleValue() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
