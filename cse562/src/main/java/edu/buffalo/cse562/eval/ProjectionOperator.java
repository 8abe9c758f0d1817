/*
 * Builds one new row per source row by evaluating each projected column's expression against that
 * row under the input schema. End of stream and resets pass straight to the source.
 */
package edu.buffalo.cse562.eval;

import edu.buffalo.cse562.Schema;
import edu.buffalo.cse562.SqlException;
import edu.buffalo.cse562.data.Datum;
import edu.buffalo.cse562.expr.EvalExpression;
import edu.buffalo.cse562.plan.ProjectionNode;

import java.util.List;

public class ProjectionOperator extends Operator {
	protected List<ProjectionNode.Column> columns;
	protected Operator source;
	Schema.Table insch;
	
	public ProjectionOperator(Operator source,  List<ProjectionNode.Column> columns, Schema.Table insch)
	{
		this.columns = columns;
		this.source = source;
		this.insch = insch;
	}
	
	public void reset() throws SqlException
	{
		source.reset();
	}

	public void fullReset() throws SqlException {
		source.fullReset();
	}
	
	public Datum[] read() throws SqlException
	{
		EvalExpression eval = insch.evaluator(source.read());
		int i=0;
		// The output width equals the number of columns, and values are filled in the order of the
		// column list.
		Datum[] outData = new Datum[columns.size()];
		for(ProjectionNode.Column c : columns)
		{
			outData[i] = eval.eval(c.expr);
			i++;
		}
		return outData;
	}

	
	public boolean done() throws SqlException
	{
		return source.done();
	}
}
