package ftl;

/**
 * Stand-in for FreshMarker: thrown for a malformed template, with the line where it was found.
 */
public class ParseException extends RuntimeException {

    public ParseException(String message) {
        super(message);
    }
}
