/*
 * Joins two inputs on equal key values by hashing. The first buffer call reads all left rows into
 * a table keyed by lhsExpr, then right rows are read one at a time and probed with rhsExpr. For a
 * right row with matches, read emits one row per matching left row, with left columns followed by
 * right columns; right rows with no match are skipped. reset keeps the table and rewinds only the
 * right input, while fullReset rebuilds everything.
 */
package edu.buffalo.cse562.eval.join;

import edu.buffalo.cse562.Schema;
import edu.buffalo.cse562.SqlException;
import edu.buffalo.cse562.data.Datum;
import edu.buffalo.cse562.eval.Operator;
import edu.buffalo.cse562.expr.EvalExpression;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import net.sf.jsqlparser.expression.Expression;

public class HashJoinOperator extends Operator {
	Operator lhs;
	Operator rhs;
	HashMap<Datum, ArrayList<Datum[]>> hashTable;
	Iterator<Datum[]> currIter;
	Datum[] rhsValue;
	int lhsWidth;
	int rhsWidth;
	Schema.Table lhsSch;
	Schema.Table rhsSch;
	Expression lhsExpr;
	Expression rhsExpr;

	public HashJoinOperator(Operator lhs, Operator rhs, Schema.Table lhsSchema,
			Schema.Table rhsSchema, Expression lhsExpr, Expression rhsExpr) {
		
		super();
		this.hashTable = null;
		this.currIter = null;
		this.rhsValue = null;
		
		this.lhs = lhs;
		this.rhs = rhs;
		lhsWidth = lhsSchema.size();
		rhsWidth = rhsSchema.size();
		this.lhsSch = lhsSchema;
		this.rhsSch = rhsSchema;
		this.lhsExpr = lhsExpr;
		this.rhsExpr = rhsExpr;
	}

	protected void buildHash() throws SqlException {
		if (hashTable != null) {
			return;
		}
		hashTable = new HashMap<Datum, ArrayList<Datum[]>>();

		while (!lhs.done()) {
			Datum[] lhsValue = lhs.read();

			EvalExpression e = lhsSch.evaluator(lhsValue);
			Datum d = e.eval(lhsExpr);

			if (!hashTable.containsKey(d)) {
				hashTable.put(d, new ArrayList<Datum[]>());
			}
			hashTable.get(d).add(lhsValue);
		}
	}

	@Override
	public void reset() throws SqlException {
		rhs.reset();
		currIter = null;
		rhsValue = null;
	}

	@Override
	public void fullReset() throws SqlException {
		rhs.fullReset();
		lhs.fullReset();
		hashTable = null;
		currIter = null;
		rhsValue = null;
	}

	public void buffer() throws SqlException {
		if (hashTable == null) {
			buildHash();
		}
		if (rhsValue != null) {
			return;
		}

		// Skips right rows whose key is absent; rhsValue stays null when the right input runs out,
		// which done reports as the end.
		while (!rhs.done()) {
			rhsValue = rhs.read();

			EvalExpression e = rhsSch.evaluator(rhsValue);
			Datum d = e.eval(rhsExpr);

			if (hashTable.containsKey(d)) {
				// Example: left rows L1 and L2 both with key 5 and a right row R with key 5 give
				// [L1, R] then [L2, R].
				currIter = hashTable.get(d).iterator();
				return;
			}
			rhsValue = null;
		}
	}

	@Override
	public Datum[] read() throws SqlException {
		buffer();
		Datum[] lhsValue = currIter.next();
		Datum[] retValue = new Datum[lhsWidth + rhsWidth];
		int i;
		for (i = 0; i < lhsWidth; ++i) {
			retValue[i] = lhsValue[i];
		}
		for (i = 0; i < rhsWidth; ++i) {
			retValue[i + lhsWidth] = rhsValue[i];
		}
		// Clearing both after the last match makes the next buffer call pull a new right row.
		if (!currIter.hasNext()) {
			this.currIter = null;
			this.rhsValue = null;
		}
		return retValue;
	}

	@Override
	public boolean done() throws SqlException {
		buffer();
		return rhsValue == null;
	}

}
