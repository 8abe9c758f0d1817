package edu.buffalo.cse562.checkpoint1.eval;

import java.sql.SQLException;

import net.sf.jsqlparser.expression.LeafValue;

/**
 * Pull-style iterator over rows: callers check done before each read.
 */
public abstract class TupleIterator {
	/**
	 * Returns the next row; call it only after done returns false.
	 */
	public abstract LeafValue[] read() throws SQLException;

	/**
	 * Implementations may read ahead here, so it can throw and can move the source.
	 */
	public abstract boolean done() throws SQLException;

	/** Starts the rows over; what an iterator keeps across a reset is up to it. */
	public abstract void reset() throws SQLException;

	/** Starts over from the sources, dropping anything kept from earlier reads. */
	public abstract void fullReset() throws SQLException;
}
