/*
 * Applies SQL INSERT, UPDATE and DELETE statements to tables stored as key-to-row maps that come
 * from the database's index manager, committing the index manager at the end of each statement.
 * Insert maps the named columns to schema positions, builds rows either from a compiled subquery
 * or from evaluated value expressions, and widens each row to the table width with remap. Update
 * and delete scan every stored row and test the WHERE clause through the table's evaluator. Update
 * rewrites the assigned columns of each matching row; delete collects matching keys and removes
 * them after the scan.
 */
package edu.buffalo.cse562.updates;

import edu.buffalo.cse562.Schema.Database;
import edu.buffalo.cse562.Schema.Table;
import edu.buffalo.cse562.Schema.Var;
import edu.buffalo.cse562.SqlException;
import edu.buffalo.cse562.data.Datum;
import edu.buffalo.cse562.eval.Operator;
import edu.buffalo.cse562.eval.PlanCompiler;
import edu.buffalo.cse562.expr.EvalExpression;
import edu.buffalo.cse562.optimizer.Optimizer;
import edu.buffalo.cse562.plan.PlanNode;
import edu.buffalo.cse562.sql.SqlToRA;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map.Entry;

import jdbm.PrimaryStoreMap;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.ItemsList;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.SelectBody;
import net.sf.jsqlparser.statement.select.SubSelect;
import net.sf.jsqlparser.statement.update.Update;

public class UpdateHandler {
    
    public static void insert(Database db, Insert stmt) throws IOException, SqlException {
        Table target = db.getTable(stmt.getTable().getName());
        
        List<Var> colNames = new ArrayList<Var>(target.names());
        List<Integer> colMapping = new ArrayList<Integer>();
        // Only the columns named in the statement are mapped. If the statement lists no columns,
        // every column is mapped in table order.
        if (stmt.getColumns() == null)
            for (int i = 0; i < colNames.size(); i++)
                colMapping.add(i);
        else for (Object o : stmt.getColumns()) {
            Column c = (Column) o;
            // Position i in colMapping pairs the i-th supplied value with the schema index found
            // here, so the order of the statement's column list decides where each value lands.
            int idx = colNames.indexOf(new Var(c.getColumnName()));
            if (idx < 0)
                throw new SqlException("Invalid Column (" + o + ") in Insert: " + stmt);
            colMapping.add(idx);
        }
        
        PrimaryStoreMap<Long,Datum[]> heap = db.getIndexManager().getTable(stmt.getTable().getName());
        // Rows are always stored at full table width; any column missing from colMapping is left
        // null by remap.
        int width = colNames.size();
        
        ItemsList items = stmt.getItemsList();
        
        
        if (items instanceof SubSelect) {
            Operator data = compile(((SubSelect)items).getSelectBody(), db);
            // Each subquery row is assumed to supply its values in the same order as colMapping,
            // and each one is stored under a new key.
            while (!data.done())
                heap.putValue(remap(data.read(), colMapping, width));
            
        } else if (items instanceof ExpressionList) {
            // The array is sized by the mapped column count, so a value list longer than the
            // column list overruns it with an ArrayIndexOutOfBoundsException.
            Datum[] values = new Datum[colMapping.size()];
            EvalExpression eval = new EvalExpression();
            int v = 0;
            for (Object o : ((ExpressionList)items).getExpressions()) {
                values[v] = eval.eval((Expression) o);
                v++;
            }
            // remap is called again for the stored row, so the printed array and the stored array
            // are separate objects with the same contents.
            System.out.println("Would insert: " + Datum.stringOfRow(remap(values, colMapping, width)));
            heap.putValue(remap(values, colMapping, width));
        } else {
            throw new SqlException("Invalid ItemsList");
        }
        
        // Commit runs only after every row has been put, so all rows from one statement are
        // committed together.
        db.getIndexManager().commit();
    }
    
    public static void update(Database db, Update u) throws IOException, SqlException {
        String tableName = u.getTable().getName();
        Table target = db.getTable(tableName);
        
        List columnNames = u.getColumns();
        List expressions = u.getExpressions();
        
        int[] columns = new int[columnNames.size()];
        List<Var> schemaNames = new ArrayList<Var>(target.names());
        
        for (int i = 0; i < columns.length; i++) {
            Column c = (Column) columnNames.get(i);
            
            // The schema index for the i-th SET column pairs by position with expressions.get(i)
            // in the loop below.
            columns[i] = schemaNames.indexOf(new Var(c.getColumnName()));
            
            if (columns[i] < 0)
                throw new SqlException("Invalid Column (" + c + ") in Update: " + u);
        }
        
        PrimaryStoreMap<Long,Datum[]> heap = db.getIndexManager().getTable(tableName);
        // One buffer is reused for every matching row, and each match fully overwrites it.
        Datum[] updates = new Datum[columns.length];
        
        Expression where = u.getWhere();
        
        for (Entry<Long, Datum[]> entry : heap.entrySet()) {
            Datum[] row = entry.getValue();

            EvalExpression eval = target.evaluator(row);

            // Only a TRUE result counts as a match; FALSE and null (unknown) skip the row.
            if (where != null && !Datum.Bool.TRUE.equals(eval.eval(where)))
                continue;

            // Evaluate all new values against the old row before writing any of them
            for (int i = 0; i < updates.length; i++)
                updates[i] = eval.eval((Expression) expressions.get(i));

            for (int i = 0; i < updates.length; i++)
                row[columns[i]] = updates[i];
            // Storing the modified array back under its existing key writes the change to the map.
            heap.put(entry.getKey(), row);
        }
        db.getIndexManager().commit();
    }
    
    public static void delete(Database db, Delete d) throws IOException, SqlException {
        String tableName = d.getTable().getName();
        Table target = db.getTable(tableName);
        PrimaryStoreMap<Long,Datum[]> heap = db.getIndexManager().getTable(tableName);
        
        Expression where = d.getWhere();
        // Matching keys are gathered first and removed after the scan, so the map is not changed
        // while its entry set is being iterated.
        List<Long> deleteSet = new ArrayList<>();
        
        for (Entry<Long, Datum[]> entry : heap.entrySet()) {
            EvalExpression eval = target.evaluator(entry.getValue());
            if (where != null && !Datum.Bool.TRUE.equals(eval.eval(where)))
                continue;
            deleteSet.add(entry.getKey());
        }
        
        for (Long key : deleteSet) {
            heap.remove(key);
        }
        
        db.getIndexManager().commit();
    }
    
    
    /**
     * Turns a SELECT body into a relational plan, optimizes it against the database, and compiles
     * the result into an operator that is read until done.
     */
    public static Operator compile(SelectBody sel, Database database) throws SqlException {
        PlanNode plan;
        SqlToRA converter = new SqlToRA(database);

        plan = converter.selectToPlan(sel);
        plan = Optimizer.optimize(plan, database);
        return new PlanCompiler(database).compile(plan);
    }
    
    /**
     * Scatters the values into their schema slots. For example, with mapping [2,0], width 3 and
     * input [a,b], the result is [b,null,a]; in must hold at least mapping.size() entries.
     */
    public static Datum[] remap(Datum[] in, List<Integer> mapping, int width) {
        Datum[] out = new Datum[width];
        
        for (int i = 0; i < mapping.size(); i++)
            out[mapping.get(i)] = in[i];
        
        return out;
        
    }
}
