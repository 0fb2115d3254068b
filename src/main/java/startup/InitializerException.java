package startup;

/** A start-up step that could not run. */
public class InitializerException extends RuntimeException {
    public InitializerException(String message) {
        super(message);
    }
}
