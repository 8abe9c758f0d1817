/*
 * Computes a GROUP BY with a hash map. compute drains the source once, evaluating the grouping
 * expressions per row to find its group, and builds a fresh set of accumulators from the factories
 * the first time a group appears. Each row is then fed to every accumulator of its group. After
 * that, read and done walk the map, emitting one row per group that joins the key values and the
 * aggregate values. Output order follows HashMap iteration.
 */
package edu.buffalo.cse562.checkpoint1.eval;

import edu.buffalo.cse562.checkpoint1.TupleUtils;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.LeafValue;
import net.sf.jsqlparser.schema.Column;

/**
 * Create a grouping aggregate
 */
public class GroupingAggregateTupleIterator extends TupleIterator {
	/**
	 * Static, so it sets column order for every instance: key (a) with aggregates sum, count gives
	 * [a, sum, count] when false and [sum, count, a] when true.
	 */
	public static boolean aggFirst = false;
	TupleIterator source;
	List<Expression> groupByCols;

	List<AggregateImpl.Factory> aggregates;
	HashMap<Group, AggregateImpl[]> groups;
	Iterator<Map.Entry<Group, AggregateImpl[]>> scanIterator;
	List<Column> insch;

	/**
	 * Map key for a group: hashCode XORs TupleUtils.hashOfLeaf of each key value, and equals holds
	 * when TupleUtils.compare of the two key arrays returns 0.
	 */
	class Group {
		LeafValue[] group;

		public Group(EvalTuple eval) throws SQLException {
			group = new LeafValue[groupByCols.size()];
			for (int i = 0; i < groupByCols.size(); i++) {
				group[i] = eval.eval(groupByCols.get(i));
			}
		}

		public int hashCode() {
			return TupleUtils.hashOfRow(group);
		}

		public boolean equals(Object o) {
			try {
				return TupleUtils.compare(this.group, ((Group) o).group) == 0;
			} catch (ClassCastException e) {
				return false;
			}
		}
	}

	public GroupingAggregateTupleIterator(TupleIterator source,
			List<Expression> groupByCols, List<AggregateImpl.Factory> aggregates, List<Column> insch) {
		this.source = source;
		this.groupByCols = groupByCols;
		this.aggregates = aggregates;
		this.insch = insch;
		groups = new HashMap<Group, AggregateImpl[]>();
		scanIterator = null;
	}

	public void compute() throws SQLException {
		if (scanIterator != null) {
			return;
		}
		EvalTuple eval = new EvalTuple(insch);
		while (!source.done()) {
			LeafValue[] inData = source.read();
			eval.setTuple(inData);
			Group currGroup = new Group(eval);
			AggregateImpl[] groupAgg = groups.get(currGroup);
			if (groupAgg == null) {
				groupAgg = new AggregateImpl[aggregates.size()];
				for (int i = 0; i < aggregates.size(); i++) {
					groupAgg[i] = aggregates.get(i).make();
				}
				groups.put(currGroup, groupAgg);
			}
			for (AggregateImpl agg : groupAgg) {
				agg.update(eval);
			}
		}
		scanIterator = groups.entrySet().iterator();
	}

	/**
	 * Once computed, reset only restarts the walk over existing groups without reading the source
	 * again.
	 */
	public void reset() throws SQLException {
		if (scanIterator == null) {
			compute();
		} else {
			scanIterator = groups.entrySet().iterator();
		}
	}

	public void fullReset() throws SQLException {
		scanIterator = null;
		groups.clear();
		source.fullReset();
	}

	public LeafValue[] read() throws SQLException {
		compute();
		Map.Entry<Group, AggregateImpl[]> row = scanIterator.next();
		Group currGroup = row.getKey();
		AggregateImpl[] currAggs = row.getValue();
		LeafValue[] ret = new LeafValue[currGroup.group.length
				+ currAggs.length];
		if (aggFirst) { 
			for (int i = 0; i < currAggs.length; i++) {
				ret[i] = currAggs[i].getValue();
			}
			for (int i = 0; i < currGroup.group.length; i++) {
				ret[i + currAggs.length] = currGroup.group[i];
			}
		} else { 
			for (int i = 0; i < currGroup.group.length; i++) {
				ret[i] = currGroup.group[i];
			}
			for (int i = 0; i < currAggs.length; i++) {
				ret[i + currGroup.group.length] = currAggs[i].getValue();
			}
		}
		return ret;
	}

	public boolean done() throws SQLException {
		compute();
		return !scanIterator.hasNext();
	}
}
