package edu.buffalo.cse562.plan;

import edu.buffalo.cse562.Schema;

import java.util.List;

/**
 * The rows of the LHS followed by those of the RHS, under the LHS's column names.
 */
public class UnionNode extends PlanNode.Binary {
    /** Whether unions drop repeated rows; set by the translator for the union it last read. */
    public static boolean distinct = true;

    public UnionNode(PlanNode lhs, PlanNode rhs) {
        super(Type.UNION, lhs, rhs);
    }

    @Override
    public List<Schema.Var> getSchemaVars() { return lhs.getSchemaVars(); }
}
