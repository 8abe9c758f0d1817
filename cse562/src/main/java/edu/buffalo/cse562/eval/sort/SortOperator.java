package edu.buffalo.cse562.eval.sort;

import edu.buffalo.cse562.Schema;
import edu.buffalo.cse562.SqlException;
import edu.buffalo.cse562.data.Datum;
import edu.buffalo.cse562.eval.Operator;
import edu.buffalo.cse562.expr.EvalExpression;
import edu.buffalo.cse562.plan.SortNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;

/**
 * Operator that sorts an underlying input operator's row output.
 * 
 */
public class SortOperator extends Operator {

	/** Example implementation of SortableRow */
	public static class SortableRow implements Comparable<SortableRow>,
			Serializable {
		public final Datum[] sort;
		public final BitSet ascending;
		public final Datum[] data;

		/**
		 * Evaluates the list of sorts on an underlying row.
		 */
		public SortableRow(Datum[] data, List<SortNode.Ordering> sorts,
				Schema.Table insch, BitSet ascending) throws SqlException {
			this.sort = new Datum[sorts.size()];
			this.data = data;
			EvalExpression eval = insch.evaluator(data);
			for (int i = 0; i < sorts.size(); i++)
				this.sort[i] = eval.eval(sorts.get(i).expr);
			this.ascending = ascending;
		}

		/**
		 * Compare this row to another row based on the defined sort criteria
		 * and ordering.
		 */
		@Override
		public int compareTo(SortableRow other) {
			for (int i = 0; i < sort.length; i++) {
				// Keys are compared in order; the first unequal key decides, and a descending key
				// flips the sign of its result.
				int c = sort[i].compareTo(other.sort[i]);
				if (c != 0)
					return ascending.get(i) ? c : -c;
			}
			// Rows equal on every key compare as equal, so their relative order is left to the
			// sort.
			return 0;
		}
	}

	/** Elements of output from evaluating sort criteria */
	protected List<SortableRow> elems;

	/** Sort criteria */
	protected List<SortNode.Ordering> sorts;

	/** Source to sort */
	protected Operator source;

	/** Current index in the sorted array */
	protected int idx;

	/** Schema for the body of data expressions */
	Schema.Table insch;

	/** Corresponding vector of asc/desc value for each sort expression */
	BitSet ascending;

	public SortOperator(Operator source, List<SortNode.Ordering> sorts,
			Schema.Table insch) {
		this.sorts = sorts;
		this.source = source;
		this.insch = insch;
		this.elems = null;
		this.idx = 0;

		// Create bitset
		this.ascending = new BitSet(sorts.size());
		for (int i = 0; i < sorts.size(); i++)
			this.ascending.set(i, sorts.get(i).ascending);
	}

	/**
	 * Implementation hook for building the sorted array of rows
	 */
	protected void buildElems() throws SqlException {
		// The input is consumed and sorted only once, on the first read or done call; later calls
		// reuse the list until fullReset clears it.
		if (elems == null) {
			elems = new ArrayList<SortableRow>();
			while (!this.source.done())
				elems.add(makeSortableRow(this.source.read()));
			// Collections.sort is stable, so rows with equal keys keep their input order.
			Collections.sort(this.elems);
		}
	}

	@Override
	public void reset() throws SqlException {
		// Rewinds over the already sorted rows without rereading the source.
		this.idx = 0;
	}

	@Override
	public void fullReset() throws SqlException {
		reset();
		// Dropping the list forces buildElems to reread and resort the source on the next access.
		elems = null;
		this.source.fullReset();
	}

	@Override
	public Datum[] read() throws SqlException {
		buildElems();
		if (idx < elems.size()) {
			SortableRow ret = elems.get(idx);
			idx++;
			return ret.data;
		}
		return null;
	}

	@Override
	public boolean done() throws SqlException {
		buildElems();
		return idx >= elems.size();
	}

	public SortableRow makeSortableRow(Datum[] data) throws SqlException {
		return new SortableRow(data, this.sorts, this.insch, this.ascending);
	}
}
