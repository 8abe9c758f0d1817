package edu.buffalo.cse562.checkpoint1.plan;

import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.schema.Column;

/**
 * Every row of the LHS paired with every row of the RHS; rows hold the LHS columns, then the RHS.
 */
public class ProductNode extends PlanNode {
    protected PlanNode lhs;
    protected PlanNode rhs;

    public ProductNode(PlanNode lhs, PlanNode rhs)
    {
        this.lhs = lhs;
        this.rhs = rhs;
    }
    public PlanNode getLHS()
    {
        return lhs;
    }
    public PlanNode getRHS()
    {
        return rhs;
    }
    public String detailString()
    {
        return "PRODUCT";
    }
    public List<Column> getSchemaVars()
    {
        // Built fresh on each call, e.g. LHS A.X and RHS B.Y, B.Z give A.X, B.Y, B.Z.
        List<Column> ret = new ArrayList<Column>(lhs.getSchemaVars());
        ret.addAll(rhs.getSchemaVars());
        return ret;
    }
    public List<PlanNode> getChildren()
    {
        List<PlanNode> ret = new ArrayList<PlanNode>();
        // LHS is listed first, so toString prints it above the RHS.
        ret.add(lhs);
        ret.add(rhs);
        return ret;
    }
}
