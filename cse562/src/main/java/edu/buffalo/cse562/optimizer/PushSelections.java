/*
 * Moves selection conditions down the plan. A selection directly over another selection is merged
 * into a single node by AND-ing their conditions. A selection over a join has each conjunctive
 * clause sorted by the columns it references. Clauses that use only the join's left input go into
 * a new selection on the LHS, and those that use only the right input go to the RHS. Clauses
 * touching both inputs, or neither, stay above the join, and if none stay, the join replaces the
 * selection.
 */
package edu.buffalo.cse562.optimizer;

import edu.buffalo.cse562.Schema;
import edu.buffalo.cse562.SqlException;
import edu.buffalo.cse562.expr.ExtractSchema;
import edu.buffalo.cse562.plan.JoinNode;
import edu.buffalo.cse562.plan.PlanNode;
import edu.buffalo.cse562.plan.SelectionNode;
import edu.buffalo.cse562.util.SetUtils;

import java.util.HashSet;
import java.util.Set;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;

public class PushSelections extends PlanRewrite {

	Schema.Database db;
	
	public PushSelections(Schema.Database db) {
		super(true);
		this.db = db;
	}
	
	@Override
	public PlanNode apply(PlanNode node) {
		if(node.type != PlanNode.Type.SELECT) {
			return node;
		}
		SelectionNode snode = (SelectionNode)node;
		PlanNode retnode = node;
		switch(snode.getChild().type) {
		case SELECT:
			SelectionNode child = (SelectionNode)snode.getChild();
			// The child selection is spliced out, and its condition survives inside the merged
			// AND.
			snode.setChild(child.getChild());
			snode.setCondition(new AndExpression(snode.getCondition(), child.getCondition()));
			break;
		case JOIN:
			JoinNode child_j = (JoinNode)snode.getChild();
			// Hash sets drop duplicate clauses and do not keep their original order.
			Set<Expression> topClauses = new HashSet<Expression>();
			Set<Expression> lhsClauses = new HashSet<Expression>();
			Set<Expression> rhsClauses = new HashSet<Expression>();
			Set<Schema.Var> lhsSchema = new HashSet<Schema.Var>(child_j.getLHS().getSchemaVars());
			Set<Schema.Var> rhsSchema = new HashSet<Schema.Var>(child_j.getRHS().getSchemaVars());
			
			for(Expression clause : snode.conjunctiveClauses())
			{
				Set<Schema.Var> clauseSchema = ExtractSchema.extract(clause, db);
				// Example: with LHS columns {A.x} and RHS columns {B.y}, the clause A.x = B.y
				// stays on top, B.y > 5 goes to the RHS, and A.x < 3 goes to the LHS.
				if(!SetUtils.intersect(clauseSchema, rhsSchema).isEmpty())
				{
					// Goes either to top or rhs
					if(!SetUtils.intersect(clauseSchema, lhsSchema).isEmpty())
					{
						topClauses.add(clause);
					}
					else
					{
						rhsClauses.add(clause);
					}
				}
				else
				{
					if(!SetUtils.intersect(clauseSchema, lhsSchema).isEmpty())
					{
						// goes to lhs
						lhsClauses.add(clause);
					}
					else
					{
						// references neither side; keep it at the top
						topClauses.add(clause);
					}
				}
			}
			if(topClauses.size() > 0)
			{
				// still some left
				try {
					snode.setCondition(topClauses);
				} catch (SqlException e) {
					// If the remaining clauses cannot be set as the condition, the join is
					// returned in place of the selection.
					retnode = child_j;
				}
			}
			else
			{
				retnode = child_j;
			}
			if(lhsClauses.size() > 0)
			{
				// The join is edited in place, so whichever node is returned, the selection or the
				// join, carries the new filtered children.
				child_j.setLHS(SelectionNode.make(child_j.getLHS(), lhsClauses));
			}
			if(rhsClauses.size() > 0)
			{
				child_j.setRHS(SelectionNode.make(child_j.getRHS(), rhsClauses));
			}
			break;
		}

		return retnode;
	}

}
