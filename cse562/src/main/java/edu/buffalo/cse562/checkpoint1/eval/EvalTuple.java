package edu.buffalo.cse562.checkpoint1.eval;

import edu.buffalo.cse562.Eval;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jsqlparser.expression.LeafValue;
import net.sf.jsqlparser.schema.Column;

/**
 * Wrapper for Eval that resolves columns against the current tuple of a
 * given schema.
 */
public class EvalTuple extends Eval {

	public Map<Column,Integer> columnCache = new HashMap<Column,Integer>();
	List<Column> schema;
	LeafValue[] tuple;
	
	public EvalTuple(List<Column> schema) {
		this.schema = schema;
	}
	
	public void setTuple(LeafValue[] tuple) {
		this.tuple = tuple;
	}

	public LeafValue eval(Column tgt) {
		return tuple[lookup(tgt)];
	}

	// Returns the index at which a specific schema column can be found
	public int lookup(Column tgt) {
		
		//Checks in cache to see if the have column has been seen before or not.
		Integer iObject = columnCache.get(tgt);
		// Cached per Column key. The -1 result for an unknown column is never cached.
		if (iObject != null) {
			return iObject;
		}
		int i = 0;
		String tgtName = tgt.getColumnName().toLowerCase();
		String tgtTable = tgt.getTable() == null ? null : tgt.getTable().getName();
		
		//if tgtTable is null, it looks through the columns in the schema to find the target column
		if (tgtTable == null) {
			for (Column c : schema) {
				// An unqualified name matches the first schema column with that name, compared
				// case-insensitively.
				if (c.getColumnName().toLowerCase().equals(tgtName)) {
					break;
				}
				i++;
			}
		} else {
			//If targetTable has a value, it searches for a column with the same name whose table matches or is unspecified
			tgtTable = tgtTable.toLowerCase();
			for (Column c : schema) {
				if (c.getColumnName().toLowerCase().equals(tgtName)) {
					String cTable = c.getTable() == null ? null : c.getTable().getName();
					// A schema column with no table matches any qualifier.
					if (cTable == null || tgtTable.equals(cTable.toLowerCase())) {
						break;
					}
				}
				i++;
			}
		}
		
		//Prints out error if column not in schema
		if (i >= schema.size()) {
			System.err.println("Invalid column: " + tgt);
			System.err.println("Existing columns: " + schema);
			// Returning -1 makes eval fail with an index error on the tuple array.
			return -1;
		}
		
		//adds index of target column to Column cache and returns the value of it
		columnCache.put(tgt, i);
		return i;
	}

}
