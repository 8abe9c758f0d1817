/*
 * Plan node holding an ordered list of sort keys over a single child, each key an expression with
 * a direction; the child's schema passes through unchanged. Every make overload funnels into the
 * list version, which attaches the child and appends the orderings. The overload without a
 * direction defaults to ascending.
 */
package edu.buffalo.cse562.plan;

import edu.buffalo.cse562.Schema;

import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.expression.Expression;

/**
 * Plan Node to sort the results of its child.
 * <p>
 * Contructs:
 * <ul>
 * <li> {@link #SortNode()}
 * </ul>
 */
public class SortNode extends PlanNode.Unary {
    public static class Ordering {
        public final Expression expr; // Normally Column.
        public final boolean ascending;

        public Ordering(Expression expr, boolean ascending) {
            this.expr = expr; this.ascending = ascending;
        }

        @Override public String toString() {
            // The direction is rendered as an SQL keyword suffix, e.g. 'a DESC'.
            return expr.toString() + (ascending? " ASC" : " DESC");
        }
    }

    /**
     * Sort orderings.
     */
    protected ArrayList<Ordering> sort = new ArrayList<Ordering>();

    public SortNode() { super(Type.SORT); }

    // My set of sort orderings.
    public List<Ordering> getSorts() { return sort; }
    public void addSort(Expression col, boolean asc) { addSort(new Ordering(col, asc)); }
    /**
     * Orderings are appended, so the call order fixes the key order; duplicates are not filtered.
     */
    public void addSort(Ordering v) { sort.add(v); }

    @Override public String detailString() {
        // Produces e.g. '[a ASC, b DESC]' after the base detail string.
        StringBuilder sb = new StringBuilder(super.detailString() + "[");
        String sep = "";
        for(Ordering v : sort) { sb.append(sep + v); sep=", "; }
        sb.append("]");
        return sb.toString();
    }

    @Override   
    public List<Schema.Var> getSchemaVars() { return getChild().getSchemaVars(); } 

    /** Make a Node with a Sort Plan. **/
    public static SortNode make(PlanNode source, List<Ordering> sort) {
        SortNode s = new SortNode();
        s.setChild(source);
        // getSorts returns the node's own list, so addAll here fills the node directly.
        s.getSorts().addAll(sort);
        return s;
    }

    public static SortNode make(PlanNode source, Ordering sort) {
        ArrayList<Ordering> sortlist = new ArrayList<Ordering>(); sortlist.add(sort); return make(source, sortlist);
    }
    public static SortNode make(PlanNode source, Expression sort, boolean asc) {
        return make(source, new Ordering(sort, asc));
    }
    public static SortNode make(PlanNode source, Expression sort) {
        return make(source, sort, true);
    }

}
