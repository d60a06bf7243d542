// Stands in for JSR-257's javax.microedition.contactless.TargetListener, written from the app's calls.
package javax.microedition.contactless;

public interface TargetListener {

    void targetDetected(TargetProperties[] properties);
}
