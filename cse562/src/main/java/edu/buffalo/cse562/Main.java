/*
 * Command-line driver for the query engine. Flags set options on a shared Schema.Database, then
 * every SQL file is parsed statement by statement. CREATE TABLE statements register schemas with
 * the SqlToRA translator, and INSERT, UPDATE and DELETE go to UpdateHandler. Each SELECT is
 * translated into a PlanNode tree, passed through Optimizer, compiled into an Operator and printed
 * row by row. Once all files are read, indexes can be built or written out through the database's
 * IndexManager.
 */
package edu.buffalo.cse562;

import edu.buffalo.cse562.data.Datum;
import edu.buffalo.cse562.eval.Operator;
import edu.buffalo.cse562.eval.PlanCompiler;
import edu.buffalo.cse562.index.IndexManager;
import edu.buffalo.cse562.optimizer.Optimizer;
import edu.buffalo.cse562.plan.PlanNode;
import edu.buffalo.cse562.sql.SqlToRA;
import edu.buffalo.cse562.updates.UpdateHandler;
import edu.buffalo.cse562.util.GetArgs;

import java.io.File;
import java.io.FileReader;

import net.sf.jsqlparser.parser.CCJSqlParser;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.create.table.CreateTable;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.update.Update;

public class Main {

    public static void main(String[] argv) throws Exception {
        Schema.Database db = new Schema.Database();
        GetArgs args = new GetArgs(argv);
        boolean buildIndexes = false; // if true, we do not execute updates or queries, we only build indexes
        boolean dumpIndexes = false; // if true, index files are dumped after all statements are processed
        boolean testOptimizer = false;
        String arg;
        // All options are read before any file, and any unknown option stops the program with exit
        // status -1 before a statement runs.
        while((arg = args.nextArg()) != null) {
            if(arg.equals("-d")) {
                db.debug = true;
            } else if (arg.equals("-o1")) {
                // -o1 switches the optimizer off globally, but Optimizer.optimize is still called
                // for each query below.
                Optimizer.setOptimizerActive(false);
            } else if (arg.equals("--data")) {
                // Options that take a value consume the next argument as a directory path.
                db.dataDir = new File(args.next());
            } else if (arg.equals("--swap")) {
                db.swapDir = new File(args.next());
            } else if (arg.equals("--index")) {
                db.indexDir = new File(args.next());
            } else if (arg.equals("--build")) {
                buildIndexes = true;
            } else if (arg.equals("--dumpIndex")) {
                dumpIndexes = true;
            } else if (arg.equals("--test")) {
                // Plan and optimize queries without executing them
                testOptimizer = true;
            } else {
                System.out.println("Invalid argument: "+arg);
                System.exit(-1);
            }
        }

        // One translator serves all files, so tables created by an earlier statement or file are
        // known to later queries.
        SqlToRA translator = new SqlToRA(db);

        for (String f : args.getFiles()) {
            FileReader in = new FileReader(f);
            CCJSqlParser parser = new CCJSqlParser(in);
            Statement s;
            while ((s = parser.Statement()) != null) {
                if (s instanceof CreateTable) {
                    // CREATE TABLE runs even in build mode, so the schemas are in place when the
                    // indexes are built at the end.
                    translator.loadTableSchema((CreateTable)s);

                } else if (s instanceof Insert) {
                    // With --build, data-changing statements and queries are skipped entirely.
                    if (!buildIndexes)
                        UpdateHandler.insert(db, (Insert)s);

                } else if (s instanceof Update) {
                    if (!buildIndexes)
                        UpdateHandler.update(db, (Update)s);

                } else if (s instanceof Delete) {
                    if (!buildIndexes)
                        UpdateHandler.delete(db, (Delete)s);

                } else if (s instanceof Select) {
                    if (!buildIndexes) {

                    if (db.debug) { System.out.println("=== QUERY ===\n"+((Select)s).toString()); }
                    // Translation, optimization and execution happen in that order. Debug mode
                    // prints the query, and the plan before and after optimization, so the
                    // optimizer's rewrite can be compared.
                    PlanNode plan = translator.selectToPlan(((Select)s).getSelectBody());
                    if (db.debug) { System.out.println("=== PLAN ===\n"+plan.toString()); }

                    plan = Optimizer.optimize(plan, db);

                    if (db.debug) { System.out.println("=== OPTIMIZED PLAN ===\n"+plan.toString()); }

                    // With --test the optimized plan is never compiled or run, so no rows are
                    // printed.
                    if (!testOptimizer) {
                        if (db.debug) { System.out.println("=== RESULTS ==="); }
                        dump(compile(plan, db));
                    }
                    }
                } else {
                    // Other statement kinds are passed to the translator as a feature rather than
                    // rejected here.
                    translator.feature("Unhandled Statement Type");
                }

                // checkError runs after every statement, including ones skipped in build mode.
                translator.checkError();
            }
            in.close();
        }

        // Index work waits until every file is read and needs an --index directory; without one,
        // both steps are skipped.
        if (buildIndexes && db.indexDir!=null) {
            IndexManager indexManager = db.getIndexManager();
            indexManager.buildIndexes();
        }
        if (dumpIndexes && db.indexDir!=null) {
            IndexManager indexManager = db.getIndexManager();
            indexManager.dumpIndexes();
        }
    }

    /**
     * Pulls rows until the operator reports done. Each row's values are printed in order in their
     * string form, separated by |, so values 1 and a print as 1|a, followed by a newline.
     */
    public static void dump(Operator data) throws SqlException {
        while (!data.done()) {
            String sep = "";
            for (Datum d : data.read()) {
                System.out.print(sep+d);
                sep = "|";
            }
            System.out.print("\n");
        }
    }

    /**
     * A fresh PlanCompiler bound to db turns the plan tree into an executable Operator for each
     * query.
     */
    public static Operator compile(PlanNode plan, Schema.Database db) throws SqlException {
        PlanCompiler compiler = new PlanCompiler(db);
        return compiler.compile(plan);
    }
}
