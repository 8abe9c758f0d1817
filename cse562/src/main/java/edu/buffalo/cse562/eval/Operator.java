/*
 * Pull-style row stream that the evaluators implement: callers check done before each read, and
 * reset or fullReset restarts the stream.
 */
package edu.buffalo.cse562.eval;

import edu.buffalo.cse562.SqlException;
import edu.buffalo.cse562.data.Datum;

public abstract class Operator
{
	
	// Iterator Methods
	public abstract Datum[] read() throws SqlException;
	public abstract boolean done() throws SqlException;
	
	public abstract void reset() throws SqlException;
	public abstract void fullReset() throws SqlException;
}
