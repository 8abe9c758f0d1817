/*
 * Product node that carries an equi-join key: one expression evaluated over the left child and one
 * over the right. The join condition is rebuilt as an equality of the two when asked for, and
 * PlanCompiler reads the two sides separately.
 */
package edu.buffalo.cse562.checkpoint2.plan;

import edu.buffalo.cse562.checkpoint1.plan.PlanNode;
import edu.buffalo.cse562.checkpoint1.plan.ProductNode;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;

public class HashJoinNode extends ProductNode {

    /**
     * Each expression must be evaluable over its own child's schema, since the iterator evaluates
     * each against that side's tuples only.
     */
    Expression lhsExpr;
    Expression rhsExpr;
    
    public HashJoinNode(PlanNode lhs, PlanNode rhs, Expression lhsExpr, Expression rhsExpr)
    {
        super(lhs, rhs);
        this.lhsExpr = lhsExpr;
        this.rhsExpr = rhsExpr;
    }
    public String detailString()
    {
        return "HashJoin[" + getJoinCondition() + "]";
    }
    public Expression getJoinCondition()
    {
        // A new EqualsTo is built on each call, so changing the returned expression does not
        // change the node.
        return new EqualsTo(lhsExpr, rhsExpr);
    }
    public Expression getLeftExpression()
    {
        return lhsExpr;
    }
    public Expression getRightExpression()
    {
        return rhsExpr;
    }
}
