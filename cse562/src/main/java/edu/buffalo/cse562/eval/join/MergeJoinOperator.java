package edu.buffalo.cse562.eval.join;

import edu.buffalo.cse562.Schema;
import edu.buffalo.cse562.SqlException;
import edu.buffalo.cse562.data.Datum;
import edu.buffalo.cse562.eval.Operator;
import edu.buffalo.cse562.eval.SortedChunker;

import net.sf.jsqlparser.expression.Expression;

/**
 * Joins on lhsExpr = rhsExpr by grouping both sorted inputs into chunks of equal key and emitting
 * the cross product of each matching chunk pair.
 */
public class MergeJoinOperator extends Operator {
	
	SortedChunker lhs;
	SortedChunker rhs;
	int lhsWidth;
	int rhsWidth;
	Schema.Table lhsSch;
	Schema.Table rhsSch;
	Expression lhsExpr;
	Expression rhsExpr;
	
	public MergeJoinOperator(Operator lhs, Operator rhs, Schema.Table lhsSchema,
			Schema.Table rhsSchema, Expression lhsExpr, Expression rhsExpr) {
		super();
		this.lhs = new SortedChunker(lhs, lhsSchema, lhsExpr);
		this.rhs = new SortedChunker(rhs, rhsSchema, rhsExpr);
		this.lhsWidth = lhsSchema.size();
		this.rhsWidth = rhsSchema.size();
	}

	@Override
	public void reset() throws SqlException {
		rhs.reset();
		lhs.reset();
	}

	@Override
	public void fullReset() throws SqlException {
		rhs.fullReset();
		lhs.fullReset();
	}
	
	/**
	 * Advances both LHS and RHS to the next pair of chunks with equal join values
	 */
	public void nextChunkPair() throws SqlException {
		if (lhs.sourceDone() || rhs.sourceDone())
			return;
		
		lhs.buildChunk();
		rhs.buildChunk();
		
		int diff = 1;
		boolean abort = false;
		// Advances whichever side holds the smaller key until both keys are equal; it aborts when
		// the side that needs to advance has no source left.
		while (diff != 0) {
			Datum lhsVal = lhs.currVal();
			Datum rhsVal = rhs.currVal();
			diff = lhsVal.compareTo(rhsVal);
			
			if (diff < 0) {
				if (lhs.sourceDone()) {
					abort = true;
					break;
				}
				lhs.buildChunk();
			}
			if (diff > 0) {
				if (rhs.sourceDone()) {
					abort = true;
					break;
				}

				rhs.buildChunk();
			}
		}
		
		if (abort) {
			// still need to exhaust both chunks so that done() sees the end
			while (!lhs.chunkDone()) {
				lhs.stepChunk();
			}
			while (!rhs.chunkDone()) {
				rhs.stepChunk();
			}
		} else {
			// Advance left chunk iterator
			// -- RHS chunk iterator will step as part of read()
			lhs.stepChunk();
		}
	}
	
	public Datum[] read() throws SqlException {
		if (rhs.chunkDone()) {
			// RHS chunk is also exhausted when the chunk pair was aborted;
			// done() decides whether there is more output
			if (lhs.chunkDone()) {
				if (done()) {
					return null;
				}
			} else {
				// Advance LHS and restart the RHS chunk
				rhs.resetChunk(); // resets the group
				lhs.stepChunk();  // may "step" into EOC!
			}
		}

		Datum[] lhsValue = lhs.currRow();
		Datum[] rhsValue = rhs.stepChunk(); // may "step" into EOC!
		Datum[] retValue = new Datum[lhsWidth + rhsWidth];
		int i;
		for (i = 0; i < lhsWidth; ++i) {
			retValue[i] = lhsValue[i];
		}
		for (i = 0; i < rhsWidth; ++i) {
			retValue[i + lhsWidth] = rhsValue[i];
		}
		return retValue;
	}
	
	public boolean done() throws SqlException {
		// EOF is when we can't make another chunk pair.
		// Since lhs and rhs chunks are exhausted independently,
		// both have to be done before the join is done
		if (lhs.chunkDone() && rhs.chunkDone()) {
			if (lhs.sourceDone() || rhs.sourceDone()) {
				return true;
			} else {
				// Output is only known to exist after an attempt to pair the next chunks.
				nextChunkPair();
				if (lhs.chunkDone() && rhs.chunkDone()) {
					return lhs.sourceDone() || rhs.sourceDone();
				} else {
					return false;
				}
			}
		} else {
			return false;
		}
	}

}
