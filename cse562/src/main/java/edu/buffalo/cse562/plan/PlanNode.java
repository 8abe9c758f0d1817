package edu.buffalo.cse562.plan;

import edu.buffalo.cse562.Schema;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a query plan. The type tells the compiler and the optimizer which kind of node it is.
 */
public abstract class PlanNode {
    public enum Type {
        NULLSOURCE, PROJECT, SCAN, SELECT, JOIN, UNION, AGGREGATE, SORT, LIMIT, INDEXJOIN, INDEXSCAN
    }

    /**
     * Fixed at construction. Passes switch on it and cast to the class, so a subclass must pass
     * the type matching its own class.
     */
    public final Type type;

    public PlanNode(Type type) { this.type = type; }

    /** The columns of this node's rows, in row order. */
    public abstract List<Schema.Var> getSchemaVars();

    /** One line about this node alone; subclasses append their details. */
    public String detailString() { return type.toString(); }

    /**
     * Leaves have no children. Subclasses return a new list, so changing it never changes the
     * node.
     */
    public List<PlanNode> getChildren() { return new ArrayList<PlanNode>(); }

    /** This node's detail line, then each child's tree indented under it. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(detailString());
        for(PlanNode child : getChildren()) {
            // Each child line gets two more spaces, so a node at depth n is indented 2n spaces.
            // For example, a SELECT over a SCAN prints "SELECT [...]" and then "  SCAN [...]".
            sb.append("\n  ").append(child.toString().replace("\n", "\n  "));
        }
        return sb.toString();
    }

    public static abstract class Leaf extends PlanNode {
        public Leaf(Type type) { super(type); }
    }

    public static abstract class Unary extends PlanNode {
        /**
         * Null until setChild; every make method sets it right after construction.
         */
        protected PlanNode child;

        public Unary(Type type) { super(type); }

        public PlanNode getChild() { return child; }
        public void setChild(PlanNode child) { this.child = child; }

        @Override
        public List<PlanNode> getChildren() {
            List<PlanNode> ret = new ArrayList<PlanNode>();
            ret.add(child);
            return ret;
        }
    }

    /** A node over two inputs, such as a join or a union. */
    public static abstract class Binary extends PlanNode {
        protected PlanNode lhs;
        protected PlanNode rhs;

        public Binary(Type type, PlanNode lhs, PlanNode rhs) {
            super(type);
            this.lhs = lhs;
            this.rhs = rhs;
        }

        public PlanNode getLHS() { return lhs; }
        public PlanNode getRHS() { return rhs; }
        public void setLHS(PlanNode lhs) { this.lhs = lhs; }
        public void setRHS(PlanNode rhs) { this.rhs = rhs; }

        @Override
        public List<PlanNode> getChildren() {
            List<PlanNode> ret = new ArrayList<PlanNode>();
            // LHS before RHS, the same order JoinNode uses for the row's columns.
            ret.add(lhs);
            ret.add(rhs);
            return ret;
        }
    }
}
