/*
 * Parses a schema file and builds a plan that hash-joins two tables on the columns named on the
 * command line and sorts the result by the left column. It then prints the plan and every
 * resulting row.
 */
package edu.buffalo.cse562.checkpoint2;

import edu.buffalo.cse562.checkpoint1.TupleUtils;
import edu.buffalo.cse562.checkpoint1.eval.TupleIterator;
import edu.buffalo.cse562.checkpoint1.plan.PlanNode;
import edu.buffalo.cse562.checkpoint1.plan.SortNode;
import edu.buffalo.cse562.checkpoint1.plan.TableScanNode;
import edu.buffalo.cse562.checkpoint2.plan.HashJoinNode;

import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

import net.sf.jsqlparser.parser.CCJSqlParser;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.create.table.CreateTable;

/**
 * Example: joins two tables on one column each and prints the joined rows sorted by that column.
 * Usage: Example schema.sql dataDir LHS_TABLE.COLUMN RHS_TABLE.COLUMN
 */
public class Example {
    public static void main(String[] args) throws Exception {
        Map<String, CreateTable> db = new HashMap<String, CreateTable>();
        CCJSqlParser parser = new CCJSqlParser(new FileReader(args[0]));
        Statement s;
        // Statements are read until the parser returns null; only CREATE TABLE ones are kept,
        // keyed by upper-cased table name.
        while((s = parser.Statement()) != null) {
            if(s instanceof CreateTable) {
                CreateTable t = (CreateTable)s;
                db.put(t.getTable().getName().toUpperCase(), t);
            }
        }
        Column lhsCol = column(args[2]);
        Column rhsCol = column(args[3]);
        // The table part of each column argument picks the table to scan, upper-cased to match the
        // map's keys.
        PlanNode plan = SortNode.make(
            new HashJoinNode(
                new TableScanNode(db.get(lhsCol.getTable().getName().toUpperCase())),
                new TableScanNode(db.get(rhsCol.getTable().getName().toUpperCase())),
                lhsCol, rhsCol),
            lhsCol);
        System.out.println(plan);
        TupleIterator rows = new PlanCompiler(db, new File(args[1])).compile(plan);
        while(!rows.done()) {
            System.out.println(TupleUtils.stringOfRow(rows.read()));
        }
    }

    /** Reads TABLE.COLUMN into a column of that table. */
    static Column column(String name) {
        // split takes a regular expression, so the dot is escaped. A name with no dot has no
        // parts[1] and throws ArrayIndexOutOfBoundsException, and for A.B.C only A and B are used.
        String[] parts = name.split("\\.");
        return new Column(new Table(null, parts[0]), parts[1]);
    }
}
