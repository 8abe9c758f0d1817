package edu.buffalo.cse562.optimizer;

import edu.buffalo.cse562.SqlException;
import edu.buffalo.cse562.plan.PlanNode;

/**
 * One optimizer pass. apply looks at a single node and returns the node that takes its place;
 * rewrite runs it over a whole plan.
 */
public abstract class PlanRewrite {
	/**
	 * When true, a node is rewritten before its children, so the children of whatever apply
	 * returns are visited next; otherwise the children are rewritten first.
	 */
	protected final boolean topDown;

	public PlanRewrite(boolean topDown) {
		this.topDown = topDown;
	}

	public abstract PlanNode apply(PlanNode node) throws SqlException;

	/**
	 * The result replaces node in its parent, because each child is stored back through its
	 * setter. So apply may substitute a different node at any depth.
	 */
	public PlanNode rewrite(PlanNode node) throws SqlException {
		if (topDown) {
			node = apply(node);
		}
		// Leaves have no children to visit.
		if (node instanceof PlanNode.Unary) {
			PlanNode.Unary u = (PlanNode.Unary) node;
			u.setChild(rewrite(u.getChild()));
		} else if (node instanceof PlanNode.Binary) {
			PlanNode.Binary b = (PlanNode.Binary) node;
			b.setLHS(rewrite(b.getLHS()));
			b.setRHS(rewrite(b.getRHS()));
		}
		// Bottom-up, apply sees the node only after its children were replaced.
		return topDown ? node : apply(node);
	}
}
