// Stand-in for the platform's LocaleString, written from its callers.
package kd.bos.dataentity.entity;

/** A display text; the stand-in keeps one language. */
public class LocaleString {
    private final String text;

    public LocaleString(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text == null ? "" : text;
    }
}
