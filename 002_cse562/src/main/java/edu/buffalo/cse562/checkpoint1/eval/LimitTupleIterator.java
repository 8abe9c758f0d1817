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

	public LimitTupleIterator(TupleIterator source, long cnt, long offset) {
		this.source = source;
		this.offset = offset;
		this.maxCnt = cnt;
		this.cnt = 0;
	}

	public void reset() throws SQLException {
		cnt = 0;
		source.reset();
	}
	
	public void fullReset() throws SQLException {
		cnt = 0;
		source.fullReset();
	}

	public LeafValue[] read() throws SQLException {
		// Bail out if we exceed our number
		if (maxCnt >= 0 && cnt >= maxCnt) {
			return null;
		}
		// Offset rows are skipped only before the first row is returned. Rows skipped after a
		// reset are skipped again.
		if (cnt == 0) {
			// Scan for offset
			for (int i = 0; i < offset; i++) {
				source.read();
			}
		}
		cnt += 1;
		return source.read();
	}

	public boolean done() throws SQLException {
		// A limit of 0 reports done before anything is read.
		return source.done() || (maxCnt >= 0 && cnt >= maxCnt);
	}
}
