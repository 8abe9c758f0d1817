/*
 * Removes duplicate rows from a source operator. It drains the source completely into a hash set
 * on first use, then hands out the set's rows through an iterator. Rows are wrapped so that set
 * membership compares them column by column. The first call to read or done triggers the drain,
 * and fullReset discards the set so the next call rebuilds it from the restarted source. Output
 * order follows the hash set, not the source.
 */
package edu.buffalo.cse562.eval;

import edu.buffalo.cse562.SqlException;
import edu.buffalo.cse562.data.Datum;

import java.util.HashSet;
import java.util.Iterator;

public class DistinctOperator extends Operator {
	Operator source;
	HashSet<DatumWrapper> inputs = null;
	Iterator<DatumWrapper> inputIter = null;
	
	public static class DatumWrapper {
		public Datum[] val;
		public DatumWrapper(Datum[] val){
			this.val = val;
		}
		public boolean equals(DatumWrapper w){
			if(val.length != w.val.length) return false;
			for(int i =0; i< val.length; i++){
				if(!val[i].equals(w.val[i])) return false;
			}
			return true;
		}
		@Override
		public boolean equals(Object o){
			try { 
				return equals((DatumWrapper) o);  
			} catch(ClassCastException e) {
				return false;
			}
		}
		@Override
		public int hashCode(){
			// XOR of the column hashes, so rows that are equal column by column always hash alike,
			// as set lookup requires.
			int ret=0;
			for(Datum d : val) ret ^= d.hashCode();
			return ret;
		}
		@Override
		public String toString(){
			return Datum.stringOfRow(val);
		}
	}
	
	public DistinctOperator(Operator source) {
		this.source = source;
	}
	
	public void init() throws SqlException{ 
		if(inputs != null) return;
		inputs = new HashSet<DatumWrapper>();
		while(!source.done()) {
			inputs.add(new DatumWrapper(source.read()));
		}
		inputIter = inputs.iterator();
	}

	@Override
	public void reset() throws SqlException {
		source.reset();
		init();
		inputIter = inputs.iterator();
	}

	@Override
	public void fullReset() throws SqlException {
		source.fullReset();
		inputs=null;
		inputIter = null;
	}

	@Override
	public Datum[] read() throws SqlException {
		init();
		return inputIter.next().val;
	}

	@Override
	public boolean done() throws SqlException {
		init();
		return !inputIter.hasNext();
	}

}
