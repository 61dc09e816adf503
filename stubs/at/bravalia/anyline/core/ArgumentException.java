package at.bravalia.anyline.core;

/** Stand-in for the engine's error about an argument it refuses. */
public class ArgumentException extends Exception {

    public ArgumentException(String message) {
        super(message);
    }
}
