/*
 * Leaf plan node for one base table, with a column list built from the table's CREATE TABLE
 * definition. Table and alias names are stored in upper case. Each column is qualified by the
 * alias rather than the base table, so for a self-join, two scans of the same table expose
 * distinct qualified columns.
 */
package edu.buffalo.cse562.checkpoint1.plan;

import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.create.table.ColumnDefinition;
import net.sf.jsqlparser.statement.create.table.CreateTable;

/** 
 * A leaf of the plan tree that scans a table
 */
public class TableScanNode extends PlanNode.Leaf {

    public final Table table;
    public final Table alias;
    public final List<Column> schema;
    
    public TableScanNode(CreateTable t)
    {
        this(t.getTable(), t);
    }
    public TableScanNode(Table alias, CreateTable t)
    {
        // The single-argument constructor passes the table itself as the alias, so without an
        // alias both names are the same upper-cased table name.
        table = new Table(null, t.getTable().getName().toUpperCase());
        this.alias = new Table(null, alias.getName().toUpperCase());
        schema = new ArrayList<Column>();
        // extractSchema qualifies columns with the original table and keeps their original case,
        // so each one is rebuilt here under the upper-cased alias.
        for(Column c : extractSchema(t))
        {
            schema.add(new Column(this.alias, c.getColumnName().toUpperCase()));
        }
    }

    /**
     * Output is built from the base table plus the bare column names, so the alias does not
     * appear.
     */
    public String detailString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("TABLE");
        String sep = "";
        sb.append(" [");
        sb.append(table);
        sb.append("(");
        for(Column v : getSchemaVars())
        {
            sb.append(sep); sep = ", ";
            sb.append(v.getColumnName());
        }
        sb.append(")]");
        return sb.toString();
    }
    
    public List<Column> getSchemaVars()
    {
        return schema;
    }

    /**
     * Keeps the declared column order. The raw Object loop casts each entry, because the parser
     * returns an untyped list.
     */
    public static List<Column> extractSchema(CreateTable t)
    {
        List<Column> ret = new ArrayList<Column>();
        for(Object c : t.getColumnDefinitions()) {
            ColumnDefinition defn = (ColumnDefinition)c;
            ret.add(new Column(t.getTable(), defn.getColumnName()));
        }
        return ret;
    }

    
}
