/*
 * Builds a tree of pull-style row iterators from a plan tree, one iterator per node, by recursive
 * dispatch in compile. Table scans read a data file using the column types from the table's CREATE
 * TABLE. Products pair the two compiled children in a nested loop, which is given each side's
 * column count. Sorts drain their child into memory, and they read nothing until the first read or
 * done call.
 */
package edu.buffalo.cse562.checkpoint1;

import edu.buffalo.cse562.checkpoint1.eval.EvalTuple;
import edu.buffalo.cse562.checkpoint1.eval.FileScanTupleIterator;
import edu.buffalo.cse562.checkpoint1.eval.NestedLoopJoinTupleIterator;
import edu.buffalo.cse562.checkpoint1.eval.TupleIterator;
import edu.buffalo.cse562.checkpoint1.plan.PlanNode;
import edu.buffalo.cse562.checkpoint1.plan.ProductNode;
import edu.buffalo.cse562.checkpoint1.plan.SortNode;
import edu.buffalo.cse562.checkpoint1.plan.TableScanNode;
import edu.buffalo.cse562.data.DataDecoder;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.sf.jsqlparser.expression.LeafValue;
import net.sf.jsqlparser.statement.create.table.ColDataType;
import net.sf.jsqlparser.statement.create.table.ColumnDefinition;
import net.sf.jsqlparser.statement.create.table.CreateTable;

/**
 * Turns a plan into iterators. Tables are found in db under their upper-cased names, and each is
 * read from dataholder/TABLE.dat with fields separated by '|'.
 */
public class PlanCompiler {
    /**
     * compileScan looks up the scan's table name exactly as given, so the keys here and the names
     * in the plan must be cased alike.
     */
    protected Map<String, CreateTable> db;
    protected File dataholder;

    public PlanCompiler(Map<String, CreateTable> db, File dataholder) throws SQLException
    {
        this.db = db;
        this.dataholder = dataholder;
    }

    /** Children are compiled through this method, so a subclass's override reaches them too. */
    public TupleIterator compile(PlanNode node) throws SQLException
    {
        if(node instanceof TableScanNode) {
            return compileScan((TableScanNode)node);
        } else if(node instanceof ProductNode) {
            ProductNode p = (ProductNode)node;
            return new NestedLoopJoinTupleIterator(compile(p.getLHS()), compile(p.getRHS()),
                p.getLHS().getSchemaVars().size(), p.getRHS().getSchemaVars().size());
        } else if(node instanceof SortNode) {
            return compileSort((SortNode)node);
        }
        throw new SQLException("Unsupported plan node: " + node.detailString());
    }

    public TupleIterator compileScan(TableScanNode node) throws SQLException
    {
        CreateTable t = db.get(node.table.getName());
        if(t == null) {
            throw new SQLException("Unknown table: " + node.table);
        }
        List<ColDataType> types = new ArrayList<ColDataType>();
        // Types are collected in declaration order, which must match the field order of each line
        // in the file.
        for(Object c : t.getColumnDefinitions()) {
            types.add(((ColumnDefinition)c).getColDataType());
        }
        return new FileScanTupleIterator(types, new DataDecoder.CSV("\\|"),
            new File(dataholder, node.table.getName() + ".dat"));
    }

    /** Reads all of the child's rows on first use and hands them out in sorted order. */
    public TupleIterator compileSort(final SortNode node) throws SQLException
    {
        final TupleIterator source = compile(node.getChild());
        // One evaluator serves every row; key points it at each row in turn and copies the results
        // into a fresh array, so earlier keys are not overwritten.
        final EvalTuple eval = new EvalTuple(node.getSchemaVars());
        return new TupleIterator() {
            // Null until the child has been drained and sorted, so it also serves as the
            // not-yet-sorted flag.
            List<LeafValue[]> rows = null;
            int idx = 0;

            LeafValue[] key(LeafValue[] row) throws SQLException {
                eval.setTuple(row);
                LeafValue[] ret = new LeafValue[node.getSorts().size()];
                for(int i = 0; i < ret.length; i++) {
                    ret[i] = eval.eval(node.getSorts().get(i).expr);
                }
                return ret;
            }
            void sort() throws SQLException {
                // Only the first call drains the child; later calls return at once until fullReset
                // clears rows.
                if(rows != null) return;
                // Each entry pairs a row's sort key with the row.
                List<LeafValue[][]> keyed = new ArrayList<LeafValue[][]>();
                while(!source.done()) {
                    LeafValue[] row = source.read();
                    // Keys are computed once per row here rather than inside the comparator, so
                    // each sort expression runs n times, not once per comparison.
                    keyed.add(new LeafValue[][] { key(row), row });
                }
                // Collections.sort is stable, so rows with equal keys keep the child's order.
                Collections.sort(keyed, new Comparator<LeafValue[][]>() {
                    public int compare(LeafValue[][] a, LeafValue[][] b) {
                        for(int i = 0; i < a[0].length; i++) {
                            int c = TupleUtils.compare(a[0][i], b[0][i]);
                            // A descending key negates the result: with keys (x asc, y desc), rows
                            // (1,5) and (1,7) tie on x, and 5 against 7 gives a negative c that
                            // turns positive, so (1,7) comes first.
                            if(c != 0) return node.getSorts().get(i).ascending ? c : -c;
                        }
                        return 0;
                    }
                });
                rows = new ArrayList<LeafValue[]>();
                for(LeafValue[][] k : keyed) rows.add(k[1]);
            }
            public LeafValue[] read() throws SQLException {
                sort();
                // Past the last row this returns null instead of throwing.
                return idx < rows.size() ? rows.get(idx++) : null;
            }
            public boolean done() throws SQLException {
                sort();
                return idx >= rows.size();
            }
            public void reset() {
                // Only rewinds over the rows already sorted; the child is not read again.
                idx = 0;
            }
            public void fullReset() throws SQLException {
                // Resets the child and drops the sorted rows, so the next read or done drains and
                // sorts the child afresh.
                source.fullReset();
                rows = null;
                idx = 0;
            }
        };
    }
}
