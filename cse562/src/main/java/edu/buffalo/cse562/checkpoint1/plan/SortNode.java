/*
 * Plan node that sorts the rows of its single child by an ordered list of keys, each an expression
 * with an ascending or descending flag. The node passes the child's columns through unchanged.
 * Every static make overload ends in the list form, which sets the child and then appends the keys
 * to the list that getSorts returns.
 */
package edu.buffalo.cse562.checkpoint1.plan;

import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.schema.Column;

public class SortNode extends PlanNode.Unary {
    public static class Ordering {
        public final Expression expr;
        public final boolean ascending;
        public Ordering(Expression expr, boolean ascending)
        {
            this.expr = expr;
            this.ascending = ascending;
        }
        public String toString()
        {
            return expr.toString() + " " + (ascending ? "ASC" : "DESC");
        }
    }
    /**
     * Keys in priority order: the first entry is the primary key and later entries break ties;
     * detailString prints them in this order.
     */
    protected ArrayList<Ordering> sort;
    public SortNode()
    {
        sort = new ArrayList<Ordering>();
    }
    public String detailString()
    {
        StringBuilder sb = new StringBuilder("SORT [");
        String sep = "";
        for(Ordering v : sort)
        {
            sb.append(sep + v); sep = ", ";
        }
        sb.append("]");
        return sb.toString();
    }
    /**
     * Returns the node's own list rather than a copy, which lets make fill it with addAll, so
     * changes by callers also change this node's sort.
     */
    public List<Ordering> getSorts()
    {
        return sort;
    }
    
    public void addSort(Expression col, boolean asc)
    {
        addSort(new Ordering(col, asc));
    }
    public void addSort(Ordering v)
    {
        sort.add(v);
    }
    /**
     * Sorting only reorders rows, so the output schema is the child's schema with the same columns
     * in the same order.
     */
    public List<Column> getSchemaVars()
    {
        return getChild().getSchemaVars();
    }
    public static SortNode make(PlanNode source, List<Ordering> sort)
    {
        SortNode s = new SortNode();
        s.setChild(source);
        s.getSorts().addAll(sort);
        return s;        
    }
    public static SortNode make(PlanNode source, Ordering sort)
    {
        ArrayList<Ordering> sortlist = new ArrayList<Ordering>();
        sortlist.add(sort);
        return make(source, sortlist);
    }
    public static SortNode make(PlanNode source, Expression sort, boolean asc)
    {
        return make(source, new Ordering(sort, asc));
    }
    /**
     * With no direction given, the key sorts ascending, because it passes true through to the
     * Ordering.
     */
    public static SortNode make(PlanNode source, Expression sort)
    {
        return make(source, sort, true);
    }
    
    
}
