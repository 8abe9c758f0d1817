/*
 * Computes ungrouped aggregates: on the first read it drains the whole source, feeding each row's
 * evaluator to one accumulator per factory, then returns one row holding every aggregate's value
 * and reports done. Even an empty source yields that single row.
 */
package edu.buffalo.cse562.eval.agg;

import edu.buffalo.cse562.Schema;
import edu.buffalo.cse562.SqlException;
import edu.buffalo.cse562.data.Datum;
import edu.buffalo.cse562.eval.Operator;
import edu.buffalo.cse562.expr.EvalExpression;

import java.util.List;

public class AggregateOperator extends Operator {
	Operator source;
	protected List<AggregateImpl.Factory> aggregates;
	protected Schema.Table insch;
	AggregateImpl aggInstances[];
	boolean done;

	public AggregateOperator(Operator source, List<AggregateImpl.Factory> aggregates, Schema.Table insch) {
		this.aggregates = aggregates;
		this.source = source;
		this.insch = insch;
		aggInstances = null;
		done = false;
	}

	public void compute() throws SqlException {
		// Accumulators that already exist mean the input has been consumed; the source is not read
		// again until fullReset clears them.
		if (aggInstances != null) {
			return;
		}
		// instantiate all the given aggregates
		aggInstances = new AggregateImpl[aggregates.size()];
		for (int i = 0; i < aggregates.size(); ++i) {
			aggInstances[i] = aggregates.get(i).make();
		}

		// process input
		while (!source.done()) {
			Datum[] inData = source.read();
			EvalExpression eval = insch.evaluator(inData);

			// update all aggregates
			for (AggregateImpl agg : aggInstances) {
				agg.update(eval);
			}
		}
	}

	@Override
	public void reset() throws SqlException {
		// Clears only the done flag, so the next read returns the same computed values without
		// rereading the source.
		done = false;
	}

	@Override
	public void fullReset() throws SqlException {
		source.fullReset();
		aggInstances = null;
		done = false;
	}

	@Override
	public Datum[] read() throws SqlException {
		compute();
		Datum[] ret = new Datum[aggInstances.length];
		for (int i = 0; i < aggInstances.length; ++i) {
			ret[i] = aggInstances[i].getValue();
		}
		done = true;
		return ret;
	}

	@Override
	public boolean done() {
		return done;
	}
}
