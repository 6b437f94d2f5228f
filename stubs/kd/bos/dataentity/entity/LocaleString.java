// Stand-in for the host platform's multi-language text: one language here.
package kd.bos.dataentity.entity;

public class LocaleString extends OrmLocaleValue {
    public LocaleString(String text) {
        super(text);
    }
}
