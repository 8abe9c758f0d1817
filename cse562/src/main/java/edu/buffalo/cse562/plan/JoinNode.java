package edu.buffalo.cse562.plan;

import edu.buffalo.cse562.Schema;

import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.expression.BinaryExpression;

/**
 * Pairs the rows of its two inputs; rows hold the LHS columns, then the RHS. An NLJ join keeps
 * every pair; the other join types keep the pairs that satisfy the join expression.
 */
public class JoinNode extends PlanNode.Binary {
    public enum JType { NLJ, HASH, MERGE, TREE }

    /**
     * A new join pairs every row with no condition until setJoinType and setJoinExpression change
     * it.
     */
    protected JType joinType = JType.NLJ;
    protected BinaryExpression joinExpression = null;

    public JoinNode(PlanNode lhs, PlanNode rhs) {
        super(Type.JOIN, lhs, rhs);
    }

    public JType getJoinType() { return joinType; }
    public void setJoinType(JType joinType) { this.joinType = joinType; }
    public BinaryExpression getJoinExpression() { return joinExpression; }
    public void setJoinExpression(BinaryExpression joinExpression) { this.joinExpression = joinExpression; }

    @Override
    public List<Schema.Var> getSchemaVars() {
        // The LHS list is copied so that adding the RHS columns leaves the child's list unchanged.
        List<Schema.Var> ret = new ArrayList<Schema.Var>(lhs.getSchemaVars());
        ret.addAll(rhs.getSchemaVars());
        return ret;
    }

    @Override
    public String detailString() {
        // A missing join expression prints only the type.
        return super.detailString() + " [" + joinType + (joinExpression == null ? "" : ": " + joinExpression) + "]";
    }
}
