/*
 * Scans a secondary index over the key range from low to high and turns each key's collection of
 * primary ids into full rows through the index's primary lookup. The buffer step leaves
 * valueIterator either null, meaning the range is used up, or pointing at an id that is ready to
 * read. It skips keys whose id collection is empty. Both read and done call it first, so either
 * may be called first.
 */
package edu.buffalo.cse562.eval;

import edu.buffalo.cse562.SqlException;
import edu.buffalo.cse562.data.Datum;
import edu.buffalo.cse562.index.IndexDefinition;
import edu.buffalo.cse562.index.IndexManager;

import java.util.Collection;
import java.util.Iterator;

import jdbm.SecondaryTreeMap;

public class IndexScanOperator extends Operator {
	SecondaryTreeMap<IndexDefinition.Key,Long,Datum[]> idx;
	Collection<Iterable<Long>> indexKeys;
	Iterator<Iterable<Long>> keyIterator;
	Iterator<Long> valueIterator;
	
	public IndexScanOperator(IndexManager manager, IndexDefinition idx, IndexDefinition.Key low, IndexDefinition.Key high) throws SqlException {
		this.idx = manager.getSecondaryIndex(idx);
		indexKeys = this.idx.subMap(low,high).values();
		reset();
	}
	
	/**
	 * Example: key id collections [], [7] skip the empty one and leave valueIterator positioned
	 * before 7; once keyIterator runs out it stays null.
	 */
	public void buffer() throws SqlException {
		// Consume exhausted valueIterator
		if(valueIterator != null){
			if(!valueIterator.hasNext()){
				valueIterator = null;
			}
		}
		while(valueIterator == null){
			// Get a new value iterator
			if(keyIterator.hasNext()){
				valueIterator = keyIterator.next().iterator();
				if(!valueIterator.hasNext()){
					valueIterator = null;
				}
			}
			else return;
		}
	}
	
	@Override
	public void reset() throws SqlException {
		keyIterator = indexKeys.iterator();
		valueIterator = null;
		buffer();
	}

	@Override
	public void fullReset() throws SqlException {
		reset();
	}

	@Override
	public Datum[] read() throws SqlException {
		buffer();
		if(valueIterator == null){
			return null;
		}
		return idx.getPrimaryValue(valueIterator.next());
	}

	@Override
	public boolean done() throws SqlException {
		buffer();
		return valueIterator == null;
	}
}
