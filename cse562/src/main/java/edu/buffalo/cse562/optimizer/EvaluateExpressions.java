/*
 * Constant-folds the expressions in projection and selection nodes. ExprOptimizer first lets
 * ExpressionRewrite rewrite the expression, then tries to evaluate the whole result with
 * EvalExpression. If evaluation succeeds, the value is turned back into a literal expression; a
 * ScopeException leaves the rewritten expression as it is. A selection whose folded condition is
 * constant is dropped when true, or replaced by a NullSourceNode otherwise.
 */
package edu.buffalo.cse562.optimizer;

import edu.buffalo.cse562.SqlException;
import edu.buffalo.cse562.data.Datum;
import edu.buffalo.cse562.expr.EvalExpression;
import edu.buffalo.cse562.expr.ExpressionRewrite;
import edu.buffalo.cse562.plan.NullSourceNode;
import edu.buffalo.cse562.plan.PlanNode;
import edu.buffalo.cse562.plan.ProjectionNode;
import edu.buffalo.cse562.plan.SelectionNode;

import net.sf.jsqlparser.expression.Expression;

public class EvaluateExpressions extends PlanRewrite {
	
	public EvaluateExpressions()
	{
		super(false);
	}
	
	@Override
	public PlanNode apply(PlanNode node) throws SqlException {
		
		switch(node.type)
		{
			case PROJECT:
				return evaluateProjection((ProjectionNode) node);
			case SELECT:
				return evaluateSelection((SelectionNode) node);
		}
		return node;
	}
	
	
	/* Takes a projection node and returns the same projection node but
	 * with expressions that are evaluated/reduced as much as possible.
	 */
	public PlanNode evaluateProjection(ProjectionNode pnode) throws SqlException {
		
		// A fresh projection node is built rather than edited, and it keeps the original range
		// variable and child.
		ProjectionNode retNode = new ProjectionNode(pnode.getRangeVariable());
		retNode.setChild(pnode.getChild());
		
		for(ProjectionNode.Column c : pnode.getColumns())
		{
			retNode.addColumn(c.name, expropt.rewrite(c.expr));
		}
		
		return retNode;
	}
	
	/* Evaluate expressions within SelectionNodes
	 */
	public PlanNode evaluateSelection(SelectionNode snode) throws SqlException {
		
		Expression result = expropt.rewrite(snode.getCondition());
		
		if(Datum.Bool.exprIsConstant(result))
		{
			// This is an identity comparison, so only the TRUE_EXPRESSION instance itself keeps
			// the child. Any other constant takes the NullSourceNode branch.
			if(result == Datum.Bool.TRUE_EXPRESSION)
			{
				return snode.getChild();
			}
			else
			{
				return new NullSourceNode(0);
			}					
		}
		else
		{
			snode.setCondition(result);
			return snode;
		}
	}
	
	/* Helper functions */
	public class ExprOptimizer extends ExpressionRewrite
    {
        EvalExpression eval = new EvalExpression();
        @Override
        public Expression rewrite(Expression e) throws SqlException {
            e = super.rewrite(e);
            // Only ScopeException is swallowed; any other exception thrown by eval propagates to
            // the caller.
            try
            {
                Datum d = eval.eval(e);
                e = d.toExpression();
            }
            catch (EvalExpression.ScopeException ex)
            {
            }
            
            return e;
        }
    }; 
    ExprOptimizer expropt = new ExprOptimizer(); 
}
