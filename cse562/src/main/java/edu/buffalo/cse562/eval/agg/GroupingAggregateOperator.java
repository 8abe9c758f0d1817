/*
 * Computes GROUP BY aggregates. The first call to compute, done, read or reset drains the source,
 * evaluates the grouping expressions for each row and feeds that row to its group's accumulators.
 * Those accumulators are created from the factories the first time a group appears. Afterwards an
 * iterator over the group map yields one output row per group, in HashMap order rather than input
 * order. The static aggFirst flag, shared by all instances, sets whether aggregate values or group
 * columns come first in each row.
 */
package edu.buffalo.cse562.eval.agg;

import edu.buffalo.cse562.Schema;
import edu.buffalo.cse562.SqlException;
import edu.buffalo.cse562.data.Datum;
import edu.buffalo.cse562.eval.Operator;
import edu.buffalo.cse562.expr.EvalExpression;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.jsqlparser.expression.Expression;

public class GroupingAggregateOperator extends Operator {
	public static boolean aggFirst = false;
	
	Operator source;
	List<Expression> groupByCols;
	List<AggregateImpl.Factory> aggregates;
	HashMap<Group, AggregateImpl[]> groups;
	Iterator<Map.Entry<Group, AggregateImpl[]>> scanIterator;
	Schema.Table insch;

	/**
	 * Hash map key for a group; hashCode and equals both work on the evaluated column values, and
	 * they must agree so rows with equal values land in one entry.
	 */
	class Group {
		Datum[] group;

		public Group(EvalExpression eval) throws SqlException {
			group = new Datum[groupByCols.size()];
			for (int i = 0; i < groupByCols.size(); ++i) {
				group[i] = eval.eval(groupByCols.get(i));
			}
		}

		@Override
		public int hashCode() {
			return Datum.hashOfRow(group);
		}

		@Override
		public boolean equals(Object o) {
			try {
				return Datum.compareRows(group, ((Group) o).group) == 0;
			} catch (ClassCastException e) {
				return false;
			}
		}
	}

	public GroupingAggregateOperator(Operator source,
			List<Expression> groupByCols, List<AggregateImpl.Factory> aggregates, Schema.Table insch) {
		this.source = source;
		this.groupByCols = groupByCols;
		this.aggregates = aggregates;
		this.insch = insch;
		groups = new HashMap<Group, AggregateImpl[]>();
		scanIterator = null;
	}

	public void compute() throws SqlException {
		if (scanIterator != null) {
			// compute() is a one-shot function
			return;
		}

		while (!source.done()) {
			Datum[] inData = source.read();
			EvalExpression eval = insch.evaluator(inData);
			Group currGroup = new Group(eval);

			AggregateImpl[] groupAgg = groups.get(currGroup);
			if (groupAgg == null) {
				groupAgg = new AggregateImpl[aggregates.size()];
				for (int i = 0; i < aggregates.size(); ++i) {
					groupAgg[i] = aggregates.get(i).make();
				}
				groups.put(currGroup, groupAgg);
			}

			for (AggregateImpl agg : groupAgg) {
				agg.update(eval);
			}
		}

		// A non-null iterator marks the input as consumed; with an empty source it is created over
		// no groups, so done is true at once.
		scanIterator = groups.entrySet().iterator();
	}

	@Override
	public void reset() throws SqlException {
		if (scanIterator == null) {
			compute();
		} else {
			scanIterator = groups.entrySet().iterator();
		}
	}

	@Override
	public void fullReset() throws SqlException {
		// Groups are cleared too, so the next compute starts from the new input alone.
		scanIterator = null;
		groups.clear();
		source.fullReset();
	}

	@Override
	public Datum[] read() throws SqlException {
		compute();

		// There is no hasNext check here, so callers must see done return false before each read.
		Map.Entry<Group, AggregateImpl[]> row = scanIterator.next();
		Group currGroup = row.getKey();
		AggregateImpl[] currAggs = row.getValue();

		Datum[] ret = new Datum[currGroup.group.length + currAggs.length];

		// Example: group columns (a, b) with one SUM give [a, b, sum] by default and [sum, a, b]
		// when aggFirst is set.
		if (aggFirst) {
			// aggregate values first, then group columns
			for (int i = 0; i < currAggs.length; ++i) {
				ret[i] = currAggs[i].getValue();
			}
			for (int i = 0; i < currGroup.group.length; ++i) {
				ret[i + currAggs.length] = currGroup.group[i];
			}

		} else {
			// group columns first, then aggregate values
			for (int i = 0; i < currGroup.group.length; ++i) {
				ret[i] = currGroup.group[i];
			}
			for (int i = 0; i < currAggs.length; ++i) {
				ret[i + currGroup.group.length] = currAggs[i].getValue();
			}
		}
		return ret;
	}

	@Override
	public boolean done() throws SqlException {
		compute();
		return !scanIterator.hasNext();
	}

}
