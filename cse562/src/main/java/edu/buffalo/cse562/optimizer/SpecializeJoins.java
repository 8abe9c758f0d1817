/*
 * Rewrites a selection directly over a nested-loop join by moving one comparison clause, whose two
 * sides each refer to a single join input, into the join as its condition. apply leaves any other
 * node shape unchanged. It resolves the variables of each clause side through ExtractSchema
 * against the stored database and tests them against the variables of both join inputs. An
 * equality makes the join a hash join and any other comparison a tree join. The remaining clauses
 * stay in the selection, which is dropped when none remain.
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

import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;

public class SpecializeJoins extends PlanRewrite {

	Schema.Database db;

	public SpecializeJoins(Schema.Database db) {
	    super(false);
	    this.db = db;
    }

	@Override
    public PlanNode apply(PlanNode node) throws SqlException {
	    // Only a SELECT over an NLJ join is rewritten, so a join that is already specialized is
	    // left alone.
	    if(node.type != PlanNode.Type.SELECT) return node;
	    final SelectionNode snode = (SelectionNode) node;
	    if(snode.getChild().type != PlanNode.Type.JOIN) return node;
	    final JoinNode jnode = (JoinNode)snode.getChild();
	    if(jnode.getJoinType() != JoinNode.JType.NLJ) return node;
	    final Set<Schema.Var> lhsSchema = new HashSet<Schema.Var>(jnode.getLHS().getSchemaVars());
	    final Set<Schema.Var> rhsSchema = new HashSet<Schema.Var>(jnode.getRHS().getSchemaVars());

	    // The first comparison clause that separates LHS and RHS becomes the join
	    // condition; all other clauses stay in the selection.

	    HashSet<Expression> newCondition = new HashSet<Expression>();
	    // Non-null only while a clause is accepted; a rejected candidate resets it to null so the
	    // next comparison can be tried.
	    BinaryExpression joinCondition = null;

	    for(Expression clause : snode.conjunctiveClauses()) {
	        boolean success = false;
	        // Once a join condition is chosen, every later clause is kept in the selection
	        // unchanged.
	        if(joinCondition != null) {
	            newCondition.add(clause);
	            continue;
	        }
	        if((clause instanceof EqualsTo) ||
	                (clause instanceof GreaterThan) ||
	                (clause instanceof GreaterThanEquals) ||
	                (clause instanceof MinorThan) ||
	                (clause instanceof MinorThanEquals)
	          ) {

	            // grab the schema of the left and right expressions.  If the left side
	            // only references LHS and the right only references RHS (or the reverse,
	            // which gets swapped), use it as the join condition; otherwise keep it
	            // in the selection.

	            joinCondition = (BinaryExpression) clause;

	            Set<Schema.Var> lhsExprVars = ExtractSchema.extract(joinCondition.getLeftExpression(), db);
	            Set<Schema.Var> rhsExprVars = ExtractSchema.extract(joinCondition.getRightExpression(), db);

	            // Accepted as-is when the left side touches LHS variables and none of RHS, and the
	            // right side touches RHS variables and none of LHS. A side made only of constants
	            // touches neither and fails the test.
	            if(
	                    !SetUtils.intersect(lhsExprVars, lhsSchema).isEmpty() &&
	                    !SetUtils.intersect(rhsExprVars, rhsSchema).isEmpty() &&
	                    SetUtils.intersect(lhsExprVars, rhsSchema).isEmpty() &&
	                    SetUtils.intersect(rhsExprVars, lhsSchema).isEmpty()) {
	                success = true;
	            }
	            // Mirror case, where the clause's left side belongs to RHS. The operands are
	            // swapped and the operator flipped so the result still reads LHS-op-RHS; e.g. S.b
	            // > R.a with R on the LHS becomes R.a < S.b.
	            if(!success &&
	                    !SetUtils.intersect(rhsExprVars, lhsSchema).isEmpty() &&
	                    !SetUtils.intersect(lhsExprVars, rhsSchema).isEmpty() &&
	                    SetUtils.intersect(rhsExprVars, rhsSchema).isEmpty() &&
	                    SetUtils.intersect(lhsExprVars, lhsSchema).isEmpty()) {
	                BinaryExpression swapped = null;
	                if(clause instanceof GreaterThan) {
	                    swapped = new MinorThan();
	                } else if(clause instanceof GreaterThanEquals) {
	                    swapped = new MinorThanEquals();
	                } else if(clause instanceof MinorThanEquals) {
	                    swapped = new GreaterThanEquals();
	                } else if(clause instanceof MinorThan) {
	                    swapped = new GreaterThan();
	                } else if(clause instanceof EqualsTo) {
	                    swapped = new EqualsTo();
	                } else {
	                    throw new SqlException("Unexpected join expression: " + joinCondition);
	                }
	                swapped.setLeftExpression(joinCondition.getRightExpression());
	                swapped.setRightExpression(joinCondition.getLeftExpression());
	                joinCondition = swapped;
	                success = true;
	            }
	            // A comparison that mixes both inputs on one side, or refers to only one input,
	            // stays in the selection.
	            if(!success) {
	                joinCondition = null;
	                newCondition.add(clause);
	            }
	        } else {
	            newCondition.add(clause);
	        }
	    }
	    if(joinCondition != null) {
            jnode.setJoinType((joinCondition instanceof EqualsTo)? JoinNode.JType.HASH : JoinNode.JType.TREE);
	        jnode.setJoinExpression(joinCondition);
	        // With no clauses left, the selection is dropped and the join takes its place in the
	        // plan.
	        if(newCondition.size() <= 0) return jnode;
	        snode.setCondition(newCondition);
	    }
	    return node;
    }
}
