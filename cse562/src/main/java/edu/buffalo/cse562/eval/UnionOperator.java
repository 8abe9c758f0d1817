/*
 * Concatenates two operators' outputs: every left row is returned before any right row, and rows
 * pass through unchanged, so a row present in both inputs is returned twice.
 */
package edu.buffalo.cse562.eval;

import edu.buffalo.cse562.SqlException;
import edu.buffalo.cse562.data.Datum;

public class UnionOperator extends Operator {
	Operator lhs;
	Operator rhs;

	public UnionOperator(Operator lhs, Operator rhs) {
		super();
		this.lhs = lhs;
		this.rhs = rhs;
	}

	@Override
	public void reset() throws SqlException {
		lhs.reset();
		rhs.reset();
	}

	@Override
	public void fullReset() throws SqlException {
		lhs.fullReset();
		rhs.fullReset();
	}

	@Override
	public Datum[] read() throws SqlException {
		if (lhs.done())
			return rhs.read();
		return lhs.read();
	}

	@Override
	public boolean done() throws SqlException {
		return lhs.done() && rhs.done();
	}
}
