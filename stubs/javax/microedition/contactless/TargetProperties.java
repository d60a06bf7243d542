// Stands in for JSR-257's javax.microedition.contactless.TargetProperties, written from the app's calls.
package javax.microedition.contactless;

public interface TargetProperties {

    String getUid();
}
