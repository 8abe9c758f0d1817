/*
 * Joins each input row with rows of an indexed table. For every input row, the index iterator
 * evaluates the cmp expressions against it to build a key and looks the key up. read then returns
 * the input row's columns followed by one matching table row's columns. A null entry in cmp
 * selects a range scan over a sorted index; otherwise an exact-key lookup is used. Input rows with
 * no index matches produce no output, and both iterators resolve row ids from the index through
 * the table map.
 */
package edu.buffalo.cse562.eval.join;

import edu.buffalo.cse562.Schema;
import edu.buffalo.cse562.SqlException;
import edu.buffalo.cse562.data.Datum;
import edu.buffalo.cse562.eval.Operator;
import edu.buffalo.cse562.expr.EvalExpression;
import edu.buffalo.cse562.index.IndexDefinition;
import edu.buffalo.cse562.index.IndexManager;

import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;

import net.sf.jsqlparser.expression.Expression;

public class IndexNLJOperator extends Operator {

	Operator input;
	Expression low = null;
	Expression high = null;
	IndexIterator idx;
	Datum[] lhs = null;

	public IndexNLJOperator(Operator input, IndexManager manager,
			IndexDefinition definition, Expression[] cmp, Schema.Table lhsSchema) {
		this.input = input;

		// A single null comparison expression is enough to switch the whole lookup to a range
		// scan.
		boolean scan = false;
		for (Expression e : cmp) {
			if (e == null) {
				scan = true;
			}
		}
		
		if (!scan) {
			idx = new PrimaryIndexIterator(definition, manager.getSecondaryIndex(definition),
					manager.getTable(definition.getTableIndexID()), cmp, lhsSchema);
		} else {
			idx = new PrimaryIndexScanIterator(definition,
					manager.getSecondaryIndex(definition),
					manager.getTable(definition.getTableIndexID()), cmp, lhsSchema);
		}
	}

	/*
	 * invariant may hold two possible states 1. index is empty, 2. lhs, idx are
	 * valid and index has more
	 */
	public boolean buffer() throws SqlException {
		// Stays on the current input row while its index matches last; otherwise reads input rows
		// until one has at least one match.
		if (lhs != null && idx.hasNext()) {
			return true;
		}
		lhs = null;
		while (!input.done() && lhs == null) {
			lhs = input.read();
			idx.fetch(lhs);

			if (idx.hasNext()) {
				return true;
			} else {
				lhs = null;
			}
		}
		return false;
	}

	public Datum[] read() throws SqlException {
		if (!buffer()) {
			// Returning null signals the end; done reports the same condition because it calls the
			// same buffer.
			return null;
		}

		Datum[] rhs = idx.read();

		Datum[] ret = new Datum[lhs.length + rhs.length];
		int i;
		for (i = 0; i < lhs.length; ++i) {
			ret[i] = lhs[i];
		}
		for (i = 0; i < rhs.length; ++i) {
			ret[i + lhs.length] = rhs[i];
		}
		return ret;
	}

	@Override
	public boolean done() throws SqlException {
		return !buffer();
	}

	public void fullReset() throws SqlException {
		this.lhs = null;
		// The index iterator is cleared along with the current input row, so no match left over
		// from before the reset is returned.
		this.idx.reset();
		this.input.fullReset();
	}

	public void reset() throws SqlException {
		this.lhs = null;
		this.idx.reset();
		this.input.reset();
	}

	public abstract class IndexIterator {
		public abstract boolean fetch(Datum[] lhs) throws SqlException;

		public abstract boolean hasNext() throws SqlException;

		public abstract Datum[] read() throws SqlException;

		public abstract void reset() throws SqlException;
	}

	public class PrimaryIndexIterator extends IndexIterator {

		Map<IndexDefinition.Key, Iterable<Long>> index;
		Map<Long, Datum[]> table;
		IndexDefinition definition;
		Iterator<Long> keys;
		Expression[] cmp;
		Schema.Table sch;

		public PrimaryIndexIterator(IndexDefinition definition,
				Map<IndexDefinition.Key, Iterable<Long>> index,
				Map<Long, Datum[]> table, Expression[] cmp, Schema.Table sch) {
			super();
			this.definition = definition;
			this.index = index;
			this.table = table;
			this.keys = null;
			this.cmp = cmp;
			this.sch = sch;
		}

		public boolean fetch(Datum[] lhs) throws SqlException {
			Datum[] key = new Datum[cmp.length];
			EvalExpression e = sch.evaluator(lhs);
			for (int i = 0; i < key.length; i++) {
				key[i] = e.eval(cmp[i]);
			}

			// A key absent from the index leaves keys null, which hasNext treats as no matches.
			Iterable<Long> ret = index.get(new IndexDefinition.Key(key));
			if (ret == null) {
				keys = null;
				return false;
			}
			keys = ret.iterator();
			return true;
		}

		public void reset() {
			this.keys = null;
		}

		public boolean hasNext() {
			return keys != null && keys.hasNext();
		}

		public Datum[] read() {
			// Each id from the index is resolved to a full row through the table map.
			return table.get(keys.next());
		}
	}

	public class PrimaryIndexScanIterator extends IndexIterator {
		SortedMap<IndexDefinition.Key, Iterable<Long>> index;
		Map<Long, Datum[]> table;
		IndexDefinition definition;
		public Iterator<Iterable<Long>> rows;
		public Iterator<Long> keys;
		Expression[] cmp;
		Schema.Table sch;

		public PrimaryIndexScanIterator(IndexDefinition definition,
				SortedMap<IndexDefinition.Key, Iterable<Long>> index,
				Map<Long, Datum[]> table, Expression[] cmp, Schema.Table sch) {
			super();
			this.definition = definition;
			this.index = index;
			this.table = table;
			this.rows = null;
			this.keys = null;
			this.cmp = cmp;
			this.sch = sch;
		}

		public boolean fetch(Datum[] lhs) throws SqlException {
			Datum[] key = new Datum[cmp.length];
			EvalExpression e = sch.evaluator(lhs);
			for (int i = 0; i < key.length; i++) {
				// A null expression leaves that part of the key open, to be matched by the range
				// bounds below.
				if (cmp[i] == null) {
					key[i] = null;
				} else {
					key[i] = e.eval(cmp[i]);
				}
			}

			// The key's roundUp flag makes an open part sort below (false) or above (true) every
			// value, so the two keys bracket the range.
			SortedMap<IndexDefinition.Key, Iterable<Long>> subMap = index.subMap(
					new IndexDefinition.Key(key, false), new IndexDefinition.Key(key,
							true));

			// Example: cmp [x.a, null] with x.a = 7 gives key [7, null], and the range covers
			// every index key whose first part is 7; if none exist, the scan has nothing to
			// return.
			if (subMap.size() == 0) {
				rows = null;
				return false;
			}
			
			rows = subMap.values().iterator();
			return rows.hasNext();
		}

		public void buffer() {
			// Moves to the next id list when the current one is used up and skips empty lists, so
			// hasNext and read only see keys that still have an id.
			if (keys != null && !keys.hasNext()) {
				keys = null;
			}
			while (keys == null) {
				if (rows == null || !rows.hasNext()) {
					return;
				}
				keys = rows.next().iterator();
				if (!keys.hasNext()) {
					keys = null;
				}
			}
		}

		public void reset() {
			this.keys = null;
			this.rows = null;
		}

		public boolean hasNext() {
			buffer();
			return keys != null && keys.hasNext();
		}

		public Datum[] read() {
			buffer();
			if (keys == null) {
				return null;
			}
			return table.get(keys.next());
		}

	}

}
