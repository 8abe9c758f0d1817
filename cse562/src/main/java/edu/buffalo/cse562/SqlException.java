package edu.buffalo.cse562;

/**
 * An error in planning, compiling or running a statement.
 */
public class SqlException extends Exception {
	public SqlException(String msg) {
		super(msg);
	}

	/**
	 * Keeps the underlying failure as the cause.
	 */
	public SqlException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
