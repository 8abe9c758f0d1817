/*
 * Produces a fixed number of empty rows, so expressions can be evaluated without any table. done
 * turns true once read has been called rows times.
 */
package edu.buffalo.cse562.eval;

import edu.buffalo.cse562.SqlException;
import edu.buffalo.cse562.data.Datum;

public class NullSourceOperator extends Operator {
	protected int rows;
	protected int curr;
	
	public NullSourceOperator(int rows) {
		this.rows = rows;
		this.curr = 0;
	}
	
	public void reset() {
		curr = 0;
	}
	
	public void fullReset() {
		curr = 0;
	}
	
	public Datum[] read() throws SqlException
	{
		curr++;
		return new Datum[0];
	}
	
	public boolean done() {
		return curr >= rows;
	}
}
