/*
 * Removes duplicate rows by draining the source into a HashSet on first use, then streaming the
 * set's contents. init is lazy and runs only once until fullReset; read, done and reset all
 * trigger it. Output order is the HashSet's, not the source's.
 */
package edu.buffalo.cse562.checkpoint1.eval;

import edu.buffalo.cse562.checkpoint1.TupleUtils;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;

import net.sf.jsqlparser.expression.LeafValue;

/**
 * Create a distinct list
 */
public class DistinctTupleIterator extends TupleIterator {
	TupleIterator source;
	HashSet<LeafValueWrapper> inputs;
	Iterator<LeafValueWrapper> inputIter;
	
	/**
	 * Lets HashSet compare rows by content: equal when lengths match and each position is equal
	 * under LeafValue.equals, with the hash XORing element hashes so equal rows hash alike.
	 */
	public static class LeafValueWrapper {
		public LeafValue[] val;
		public LeafValueWrapper(LeafValue[] val) {
			this.val = val;
		}
		public boolean equals(LeafValueWrapper w) {
			if (val.length != w.val.length) {
				return false;
			}
			for (int i = 0; i < val.length; i++) {
				if (!val[i].equals(w.val[i])) {
					return false;
				}
			}
			return true;
		}
		public boolean equals(Object o) {
			try {
				return equals((LeafValueWrapper)o);
			} catch (ClassCastException e) {
				return false;
			}
		}
		public int hashCode() {
			int ret = 0;
			for (LeafValue d : val) {
				ret ^= d.hashCode();
			}
			return ret;
		}
		public String toString() {
			return TupleUtils.stringOfRow(val);
		}
	}
	
	public DistinctTupleIterator(TupleIterator source) {
		inputs = null;
		inputIter = null;
		this.source = source;
	}

	public void init() throws SQLException {
		if (inputs != null) {
			return;
		}
		inputs = new HashSet<LeafValueWrapper>();
		while (!source.done()) {
			inputs.add(new LeafValueWrapper(source.read()));
		}
		inputIter = inputs.iterator();
	}

	/**
	 * Only the output iterator restarts; the stored set is reused, so the source is not re-read
	 * unless fullReset cleared it.
	 */
	public void reset() throws SQLException {
		source.reset();
		init();
		inputIter = inputs.iterator();
	}
	
	public void fullReset() throws SQLException {
		source.fullReset();
		inputs = null;
		inputIter = null;
	}
	
	public LeafValue[] read() throws SQLException {
		init();
		return inputIter.next().val;
	}

	public boolean done() throws SQLException {
		init();
		return !inputIter.hasNext();
	}
}
