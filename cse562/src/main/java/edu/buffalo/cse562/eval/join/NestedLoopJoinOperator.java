/*
 * Produces the cross product of two operators: each left row is paired with every right row, and
 * the right side is rewound for each new left row. The `started` flag shared by `read` and `done`
 * decides which end-of-join test applies.
 */
package edu.buffalo.cse562.eval.join;

import edu.buffalo.cse562.SqlException;
import edu.buffalo.cse562.data.Datum;
import edu.buffalo.cse562.eval.Operator;

/**
 * NestedLoopJoinOperator implements the nested loop join algorithm, running the
 * lhs operator against all possible values on the right side of the SQL join
 * expression.
 *
 */
public class NestedLoopJoinOperator extends Operator {
	Operator lhs;
	Operator rhs;
	Datum[] lhsValue;
	int lhsWidth;
	int rhsWidth;
	boolean started = false;

	public NestedLoopJoinOperator(Operator lhs, Operator rhs, int lhsWidth,
			int rhsWidth) {
		this.lhs = lhs;
		this.rhs = rhs;
		this.lhsValue = null;
		this.lhsWidth = lhsWidth;
		this.rhsWidth = rhsWidth;
	}

	@Override
	public void reset() throws SqlException {
		this.lhs.reset();
		this.rhs.reset();
		this.lhsValue = null;
	}

	@Override
	public void fullReset() throws SqlException {
		this.lhs.fullReset();
		this.rhs.fullReset();
		this.lhsValue = null;
	}

	@Override
	public Datum[] read() throws SqlException {
		started = true;
		// A new left row is fetched when none is held yet or the right side is exhausted.
		if (lhsValue == null || rhs.done()) {
			if (lhsValue != null)
				lhsValue = null; // Truncate
			lhsValue = lhs.read();
			rhs.reset();
		}
		if (this.done())
			return null;
		Datum[] rhsValue = rhs.read();
		// With lhsWidth 2 and rhsWidth 3, the output has 5 slots, and the right columns fill
		// indices 2 to 4.
		Datum[] retValue = new Datum[lhsWidth + rhsWidth];
		for (int i = 0; i < lhsWidth; i++) {
			retValue[i] = lhsValue[i];
		}
		for (int i = 0; i < rhsWidth; i++) {
			retValue[i + lhsWidth] = rhsValue[i];
		}
		return retValue;
	}

	@Override
	public boolean done() throws SqlException {
		// Before the first read, an empty side means the product is empty.
		if (!started)
			return lhs.done() || rhs.done();
		return lhs.done() && rhs.done();
	}

}
