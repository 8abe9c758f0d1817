/*
 * Rewrites plan nodes so that joins and aggregates work over sorted input. A hash join has each
 * child wrapped in a sort on its own operand of the join expression and is switched to a merge
 * join. An aggregate gets a new sort inserted between it and its child, ordered ascending by every
 * group-by expression. Nodes are changed in place and returned, and any other node type passes
 * through unchanged.
 */
package edu.buffalo.cse562.optimizer;

import edu.buffalo.cse562.SqlException;
import edu.buffalo.cse562.plan.AggregateNode;
import edu.buffalo.cse562.plan.JoinNode;
import edu.buffalo.cse562.plan.PlanNode;
import edu.buffalo.cse562.plan.ProjectionNode;
import edu.buffalo.cse562.plan.SortNode;

import net.sf.jsqlparser.expression.BinaryExpression;

/**
 * Implements the following plan transformations:
 * <ul>
 * <li>Join: --> MergeJoin</li>
 * <li>Aggregate: --> Aggregate over a sort on the group-by columns</li>
 * </ul>
 */
public class BoundedSizeExpressions extends PlanRewrite {

	public BoundedSizeExpressions() {
		super(false);
	}
	
	@Override
	public PlanNode apply(PlanNode node) throws SqlException {
		switch(node.type) {
		case JOIN:
			// Only hash joins are converted; joins of any other type keep their strategy and
			// children.
			JoinNode jnode = (JoinNode)node;
			
			// For now, we'll do the easy thing.
			if(jnode.getJoinType() == JoinNode.JType.HASH) {
				// The left operand sorts the LHS and the right operand sorts the RHS, so each side
				// is ordered on the value compared in the join.
				BinaryExpression expr = jnode.getJoinExpression();
				jnode.setLHS(
						SortNode.make(
								jnode.getLHS(),
								expr.getLeftExpression()));
				jnode.setRHS(
						SortNode.make(
								jnode.getRHS(),
								expr.getRightExpression()));
				jnode.setJoinType(JoinNode.JType.MERGE);
			}
			break;
		case AGGREGATE:
			AggregateNode agg = (AggregateNode)node;
			SortNode sort = new SortNode();
			sort.setChild(agg.getChild());
			agg.setChild(sort);
			for(ProjectionNode.Column gb : agg.getGroupByVars()) {
				sort.addSort(gb.expr, true);
			}
			
			break;
		}
			
		return node;
	}

}
