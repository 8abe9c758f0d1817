/*
 * Folds the whole source into one row with one value per aggregate factory, in factory order.
 * compute drains the source once, lazily on the first read, and read then reports done. reset only
 * clears that flag, so the same values come back again. fullReset also rewinds the source and
 * drops the accumulators, so the next read recomputes.
 */
package edu.buffalo.cse562.checkpoint1.eval;

import java.sql.SQLException;
import java.util.List;

import net.sf.jsqlparser.expression.LeafValue;
import net.sf.jsqlparser.schema.Column;

/**
 * Create a single-row aggregate over all input tuples
 */
public class AggregateTupleIterator extends TupleIterator {
	TupleIterator source;
	protected List<Column> insch;
	protected List<AggregateImpl.Factory> aggregates;
	EvalTuple eval;
	AggregateImpl[] aggInstances;
	boolean done;

	public AggregateTupleIterator(TupleIterator source, List<AggregateImpl.Factory> aggregates, List<Column> insch) {
		this.aggregates = aggregates;
		this.source = source;
		eval = new EvalTuple(insch);
		aggInstances = null;
		done = false;
	}

	/**
	 * Runs at most once per full reset, since a non-null aggInstances marks the work as done; an
	 * empty source still yields a row, e.g. count 0 and max null.
	 */
	public void compute() throws SQLException {
		if (aggInstances != null) {
			return;
		}
		// Instantiate all the aggregates
		aggInstances = new AggregateImpl[aggregates.size()];
		for (int i = 0; i < aggregates.size(); i++) {
			aggInstances[i] = aggregates.get(i).make();
		}
		// Update them on every input row
		while (!source.done()) {
			LeafValue[] inData = source.read();
			eval.setTuple(inData);
			for (AggregateImpl agg : aggInstances) {
				agg.update(eval);
			}
		}
	}

	public void reset() throws SQLException {
		done = false;
	}

	public void fullReset() throws SQLException {
		source.fullReset();
		aggInstances = null;
		done = false;
	}

	public LeafValue[] read() throws SQLException {
		compute();
		LeafValue[] ret = new LeafValue[aggInstances.length];
		for (int i = 0; i < aggInstances.length; i++) {
			ret[i] = aggInstances[i].getValue();
		}
		done = true;
		return ret;
	}

	public boolean done() {
		return done;
	}
}
