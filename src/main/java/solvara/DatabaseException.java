package solvara;

/**
 * A failure to read or write the results database.
 */
public class DatabaseException extends RuntimeException {

	public DatabaseException(String message, Throwable cause) {
		super(message, cause);
	}
}
