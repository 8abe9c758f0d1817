/*
 * Streams every stored row of a table from the index manager's primary store map, in the order its
 * values view yields them. reset takes a fresh iterator over that view, and fullReset does the
 * same.
 */
package edu.buffalo.cse562.eval;

import edu.buffalo.cse562.SqlException;
import edu.buffalo.cse562.data.Datum;
import edu.buffalo.cse562.index.IndexManager;

import java.util.Iterator;

import jdbm.PrimaryStoreMap;

public class HeapScanOperator extends Operator {
	PrimaryStoreMap<Long,Datum[]> idx;
	Iterator<Datum[]> iterator;
	
	public HeapScanOperator(IndexManager manager, String tbl) throws SqlException {
		idx = manager.getTable(tbl);
		reset();
	}
	
	@Override
	public void reset() throws SqlException {
		iterator = idx.values().iterator();
	}

	@Override
	public void fullReset() throws SqlException {
		reset();
	}

	@Override
	public Datum[] read() throws SqlException {
		return iterator.next();
	}

	@Override
	public boolean done() throws SqlException {
		return !iterator.hasNext();
	}
}
