// Stands in for JSR-257's javax.microedition.contactless.TargetType, written from the app's calls.
package javax.microedition.contactless;

public final class TargetType {

    public static final TargetType NDEF_TAG = new TargetType("NDEF_TAG");

    private final String name;

    private TargetType(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
