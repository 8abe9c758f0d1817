/*
 * Filters a source down to the rows whose condition evaluates true, using a one-row lookahead.
 * buffer pulls source rows until one passes or the source ends, so done can report the end of the
 * stream before any read.
 */
package edu.buffalo.cse562.eval;

import edu.buffalo.cse562.Schema;
import edu.buffalo.cse562.SqlException;
import edu.buffalo.cse562.data.Datum;

import net.sf.jsqlparser.expression.Expression;

public class SelectionOperator extends Operator {
	Operator source;
	Expression expr;
	Schema.Table insch;
	Datum[] buffer;
	
	public SelectionOperator(Operator source,  Expression expr, Schema.Table sch)
	{
		this.source = source;
		this.expr = expr;
		insch = sch;
		buffer = null;
	}


	protected void buffer() throws SqlException {
		while(buffer == null && !source.done()) {
			buffer = source.read();
			Datum d = insch.evaluator(buffer).eval(expr);
			// A null result counts as false, so rows where the condition yields null are dropped.
			if(d==null || !d.toBool())
				buffer = null;
		}
	}
	
	@Override
	public void reset() throws SqlException {
		if(buffer != null) {
			buffer = null;
		}
		source.reset();
	}

	@Override
	public void fullReset() throws SqlException {
		if(buffer != null) {
			buffer = null;
		}
		source.fullReset();
	}

	@Override
	public Datum[] read() throws SqlException {
		buffer();
		Datum[] tmp = buffer;
		buffer = null;
		return tmp;
	}

	@Override
	public boolean done() throws SqlException {
		buffer();
		return buffer == null;
	}
}
