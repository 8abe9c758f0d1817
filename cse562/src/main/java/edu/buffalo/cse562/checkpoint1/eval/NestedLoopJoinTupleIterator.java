/*
 * Builds the cross product of two inputs. Each left row is held while the right input is read
 * through, then the right input is reset and the next left row is taken. An output row is the
 * first lhsWidth left values followed by the first rhsWidth right values, e.g. widths 2 and 1 give
 * [l0, l1, r0].
 */
package edu.buffalo.cse562.checkpoint1.eval;

import java.sql.SQLException;

import net.sf.jsqlparser.expression.LeafValue;

/**
 * Create a nested loop join, buffering a single left-hand tuple at a time
 */
public class NestedLoopJoinTupleIterator extends TupleIterator  {
	TupleIterator lhs;
	TupleIterator rhs;
	LeafValue[] lhsValue;
	int lhsWidth;
	int rhsWidth;
	boolean started = false;

	public NestedLoopJoinTupleIterator(TupleIterator lhs, TupleIterator rhs, int lhsWidth, int rhsWidth) {
		this.lhs = lhs;
		this.rhs = rhs;
		lhsValue = null;
		this.lhsWidth = lhsWidth;
		this.rhsWidth = rhsWidth;
	}
	
	public void reset() throws SQLException {
		lhs.reset();
		rhs.reset();
		lhsValue = null;
	}
	
	public void fullReset() throws SQLException {
		lhs.fullReset();
		rhs.fullReset();
		lhsValue = null;
	}
	
	public LeafValue[] read() throws SQLException {
		started = true;
		if (lhsValue == null || rhs.done()) {
			if (lhsValue != null) {
				lhsValue = null;
			}
			lhsValue = lhs.read();
			rhs.reset();
		}
		if (done()) {
			return null;
		}
		LeafValue[] rhsValue = rhs.read();
		LeafValue[] retValue = new LeafValue[lhsWidth + rhsWidth];
		for (int i = 0; i < lhsWidth; i++) {
			retValue[i] = lhsValue[i];
		}
		for (int i = 0; i < rhsWidth; i++) {
			retValue[i + lhsWidth] = rhsValue[i];
		}
		return retValue;
	}
	
	/**
	 * Before the first read, an empty side means no output; after it, output ends only once both
	 * sides are exhausted.
	 */
	public boolean done() throws SQLException {
		if (!started) {
			return lhs.done() || rhs.done();
		} else {
			return lhs.done() && rhs.done();
		}
	}
	
}
