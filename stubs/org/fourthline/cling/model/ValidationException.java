// Stand-in for Cling's org.fourthline.cling.model.ValidationException (Cling is not served): thrown when a
// device description is incomplete.
package org.fourthline.cling.model;

public class ValidationException extends Exception {

    public ValidationException(String message) {
        super(message);
    }
}
