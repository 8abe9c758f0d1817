/*
 * Passes through at most maxCnt rows of its source after discarding the first offset rows; a
 * negative maxCnt means no cap. Both read and done skip the offset first, so whichever is called
 * first does the skipping. Both reset methods clear the skipped and cnt counters.
 */
package edu.buffalo.cse562.eval;

import edu.buffalo.cse562.SqlException;
import edu.buffalo.cse562.data.Datum;

public class LimitOperator extends Operator {
	Operator source;
	long offset;
	long cnt;
	long maxCnt;
	long skipped;
	public LimitOperator(Operator source, long cnt, long offset) {
		this.source = source;
		this.offset = offset;
		this.maxCnt = cnt;
		this.cnt = 0;
	}

	@Override
	public void reset() throws SqlException {
		cnt=0;
		skipped=0;
		source.reset();
	}

	@Override
	public void fullReset() throws SqlException {
		cnt=0;
		skipped=0;
		source.fullReset();
	}

	@Override
	public Datum[] read() throws SqlException {
		// Example: with maxCnt 2, the third read returns null without touching the source.
		if(maxCnt >= 0 && cnt >= maxCnt) return null;
		skipOffset();
		cnt++;
		return source.read();
	}

	@Override
	public boolean done() throws SqlException {
		skipOffset();
		return source.done() || (maxCnt >= 0 && cnt >= maxCnt);
	}

	// The offset rows are skipped once after construction or reset, stopping where the source runs out.
	void skipOffset() throws SqlException {
		for(; skipped < offset && !source.done(); skipped++)
			source.read();
	}
}
