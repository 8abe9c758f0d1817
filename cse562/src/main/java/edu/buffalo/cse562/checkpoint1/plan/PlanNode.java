package edu.buffalo.cse562.checkpoint1.plan;

import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.schema.Column;

/**
 * A node of a query plan. Leaves read data, unary nodes change the rows of one child, and a
 * product combines two.
 */
public abstract class PlanNode {

    /** The columns of this node's rows, in row order. */
    public abstract List<Column> getSchemaVars();

    /** One line about this node alone, without its children. */
    public abstract String detailString();

    /**
     * Leaves have no children. A new list is returned each call, so changing it leaves the node
     * alone.
     */
    public List<PlanNode> getChildren()
    {
        return new ArrayList<PlanNode>();
    }

    /** This node's detail line, then each child's tree indented under it. */
    public String toString()
    {
        StringBuilder sb = new StringBuilder(detailString());
        for(PlanNode child : getChildren())
        {
            // Every line of a child's text, nested children included, is indented two more spaces,
            // e.g. "PRODUCT\n  TABLE [A(X)]\n  TABLE [B(Y)]".
            sb.append("\n  ").append(child.toString().replace("\n", "\n  "));
        }
        return sb.toString();
    }

    public static abstract class Leaf extends PlanNode {
    }

    public static abstract class Unary extends PlanNode {
        protected PlanNode child;

        public PlanNode getChild()
        {
            return child;
        }
        public void setChild(PlanNode child)
        {
            this.child = child;
        }
        /**
         * The list holds exactly one entry, null if setChild was never called.
         */
        public List<PlanNode> getChildren()
        {
            List<PlanNode> ret = new ArrayList<PlanNode>();
            ret.add(child);
            return ret;
        }
    }
}
