package edu.buffalo.cse562.checkpoint1.eval;

import java.sql.SQLException;

import net.sf.jsqlparser.expression.LeafValue;

/**
 * Create a limit, with first n tuples from the result.
 */
public class LimitTupleIterator extends TupleIterator  {
	TupleIterator source;
	long offset;
	long cnt;
	long maxCnt;
	long skipped;

	public LimitTupleIterator(TupleIterator source, long cnt, long offset) {
		this.source = source;
		this.offset = offset;
		this.maxCnt = cnt;
		this.cnt = 0;
	}

	public void reset() throws SQLException {
		cnt = 0;
		skipped = 0;
		source.reset();
	}
	
	public void fullReset() throws SQLException {
		cnt = 0;
		skipped = 0;
		source.fullReset();
	}

	public LeafValue[] read() throws SQLException {
		// Bail out if we exceed our number
		if (maxCnt >= 0 && cnt >= maxCnt) {
			return null;
		}
		skipOffset();
		cnt += 1;
		return source.read();
	}

	public boolean done() throws SQLException {
		skipOffset();
		// A limit of 0 reports done before anything is read.
		return source.done() || (maxCnt >= 0 && cnt >= maxCnt);
	}

	// Offset rows are skipped before the first row, stopping where the source runs out. Rows
	// skipped after a reset are skipped again.
	void skipOffset() throws SQLException {
		for (; skipped < offset && !source.done(); skipped++) {
			source.read();
		}
	}
}
