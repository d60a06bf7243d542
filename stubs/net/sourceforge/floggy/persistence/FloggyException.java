// Stands in for Floggy 1.3's FloggyException: any failure of the persistence layer.
package net.sourceforge.floggy.persistence;

public class FloggyException extends Exception {
    public FloggyException(String message) {
        super(message);
    }
}
