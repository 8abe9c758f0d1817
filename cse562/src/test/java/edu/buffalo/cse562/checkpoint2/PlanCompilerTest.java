/*
 * Checks that PlanCompiler turns plan trees into working iterators over two small tables. setUp
 * parses the table definitions, keys them by upper-cased name and writes R.dat and S.dat into a
 * temporary folder. run passes that folder and the definitions to the compiler, then drains the
 * result into printed rows.
 */
package edu.buffalo.cse562.checkpoint2;

import static org.junit.Assert.assertEquals;

import edu.buffalo.cse562.checkpoint1.TupleUtils;
import edu.buffalo.cse562.checkpoint1.eval.TupleIterator;
import edu.buffalo.cse562.checkpoint1.plan.PlanNode;
import edu.buffalo.cse562.checkpoint1.plan.ProductNode;
import edu.buffalo.cse562.checkpoint1.plan.SortNode;
import edu.buffalo.cse562.checkpoint1.plan.TableScanNode;
import edu.buffalo.cse562.checkpoint2.plan.HashJoinNode;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jsqlparser.parser.CCJSqlParser;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.create.table.CreateTable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PlanCompilerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Map<String, CreateTable> db = new HashMap<String, CreateTable>();
    File dir;

    @Before
    public void setUp() throws Exception {
        dir = tmp.getRoot();
        CCJSqlParser parser = new CCJSqlParser(new StringReader(
            "CREATE TABLE r (a int, b int, name char(10));\n"
            + "CREATE TABLE S (B int, PRICE decimal, SHIPPED date);"));
        Statement s;
        // The parser gives one statement per call and null when the input ends.
        while((s = parser.Statement()) != null) {
            CreateTable t = (CreateTable)s;
            db.put(t.getTable().getName().toUpperCase(), t);
        }
        // Column order follows the CREATE TABLE statements: r is (a, b, name) and S is (B, PRICE,
        // SHIPPED).
        Files.writeString(new File(dir, "R.dat").toPath(), "1|10|ant\n2|20|bee\n3|10|cat\n");
        Files.writeString(new File(dir, "S.dat").toPath(), "10|1.5|1995-03-15\n30|2.0|1996-01-02\n10|4.0|1998-12-31\n");
    }

    List<String> run(PlanNode plan) throws Exception {
        TupleIterator it = new PlanCompiler(db, dir).compile(plan);
        List<String> rows = new ArrayList<String>();
        while(!it.done()) rows.add(TupleUtils.stringOfRow(it.read()));
        return rows;
    }

    static Column col(String table, String name) {
        return new Column(new Table(null, table), name);
    }

    @Test
    public void hashJoinUnderSortGivesMatchingRowsInOrder() throws Exception {
        // Joining on B, the R rows ant and cat have B = 10 and each meet the two S rows with B =
        // 10. Neither bee (20) nor the S row with 30 matches anything, so four rows result.
        PlanNode join = new HashJoinNode(new TableScanNode(db.get("R")), new TableScanNode(db.get("S")),
            col("R", "B"), col("S", "B"));
        // From the expected order, false sorts R.A descending (3 before 1) and true sorts S.PRICE
        // ascending (1.5 before 4.0) within equal A.
        SortNode sort = SortNode.make(join, col("R", "A"), false);
        sort.addSort(col("S", "PRICE"), true);
        assertEquals(List.of(
            "< 3, 10, 'cat', 10, 1.5, {d '1995-03-15'} >",
            "< 3, 10, 'cat', 10, 4.0, {d '1998-12-31'} >",
            "< 1, 10, 'ant', 10, 1.5, {d '1995-03-15'} >",
            "< 1, 10, 'ant', 10, 4.0, {d '1998-12-31'} >"), run(sort));
    }

    @Test
    public void productPairsEveryRowAndNamesColumnsLhsFirst() throws Exception {
        // S is scanned under the name t, which the schema shows upper-cased as T, while the
        // printed plan still names the table S; three rows times three gives nine.
        ProductNode p = new ProductNode(new TableScanNode(db.get("R")),
            new TableScanNode(new Table(null, "t"), db.get("S")));
        assertEquals("[R.A, R.B, R.NAME, T.B, T.PRICE, T.SHIPPED]", p.getSchemaVars().toString());
        assertEquals(9, run(p).size());
        assertEquals("PRODUCT\n  TABLE [R(A, B, NAME)]\n  TABLE [S(B, PRICE, SHIPPED)]", p.toString());
    }
}
