package edu.buffalo.cse562.eval;

import edu.buffalo.cse562.SqlException;
import edu.buffalo.cse562.data.Datum;

/**
 * Skips offset rows, then passes on at most cnt rows; a negative cnt means no limit.
 */
public class LimitOperator extends Operator {
	Operator source;
	long offset;
	long cnt;
	long maxCnt;
	public LimitOperator(Operator source, long cnt, long offset) {
		this.source = source;
		this.offset = offset;
		this.maxCnt = cnt;
		this.cnt = 0;
	}

	@Override
	public void reset() throws SqlException {
		cnt=0;
		source.reset();
	}

	@Override
	public void fullReset() throws SqlException {
		cnt=0;
		source.fullReset();
	}

	@Override
	public Datum[] read() throws SqlException {
		if(maxCnt >= 0 && cnt >= maxCnt) return null;
		// The offset is skipped only on the first read after construction or reset, without
		// checking whether the source runs out first.
		if(cnt == 0)
			for(int i=0; i<offset; i++)
				source.read(); // Skip the offset rows

		cnt++;
		return source.read();
	}

	@Override
	public boolean done() throws SqlException {
		return source.done() || (maxCnt >= 0 && cnt >= maxCnt);
	}
}
