/*
 * Drives EvalTuple directly. The helper parses an expression as a select item or as a WHERE
 * condition, binds columns T.A and T.S to 7 and 'abc', and evaluates it. The tests check numeric
 * typing, boolean results and an SQLException on ill-typed input.
 */
package edu.buffalo.cse562;

import static org.junit.Assert.assertEquals;

import edu.buffalo.cse562.checkpoint1.eval.EvalTuple;

import java.io.StringReader;
import java.sql.SQLException;
import java.util.List;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.LeafValue;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.parser.CCJSqlParser;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;

import org.junit.Test;

public class EvalTest {
    /** Evaluates a select-list expression, or with cond set a WHERE condition, over A = 7, S = 'abc'. */
    static LeafValue eval(String expr, boolean cond) throws Exception {
        Select s = (Select) new CCJSqlParser(new StringReader(
            cond ? "SELECT * FROM T WHERE " + expr : "SELECT " + expr + " FROM T")).Statement();
        PlainSelect ps = (PlainSelect) s.getSelectBody();
        // With cond the WHERE tree is taken, otherwise the first select item's expression, so each
        // call evaluates exactly one expression.
        Expression e = cond ? ps.getWhere() : ((SelectExpressionItem) ps.getSelectItems().get(0)).getExpression();
        // The column order here must match the values set on the next line: position 0 is A,
        // position 1 is S.
        EvalTuple eval = new EvalTuple(List.of(new Column(new Table(null, "T"), "A"), new Column(new Table(null, "T"), "S")));
        eval.setTuple(new LeafValue[] { new LongValue(7), new StringValue("'abc'") });
        return eval.eval(e);
    }

    @Test
    public void arithmeticKeepsLongsUnlessADoubleTakesPart() throws Exception {
        // Two longs divide as integers, so 7/2 gives 3; once 2.0 takes part, the result is 3.5.
        assertEquals("3", eval("A / 2", false).toString());
        assertEquals("17", eval("(A + 1) * 2 + 1", false).toString());
        assertEquals("3.5", eval("A / 2.0", false).toString());
        assertEquals("-0.5", eval("1.5 - 2", false).toString());
    }

    @Test
    public void comparisonsAndLogicGiveBooleans() throws Exception {
        // 7 equals 7.0 across long and double, and the qualified T.A resolves to the same column
        // as A.
        assertEquals("TRUE", eval("A = 7.0 AND T.A > 6", true).toString());
        assertEquals("FALSE", eval("A <> 7 OR A <= 6", true).toString());
        assertEquals("TRUE", eval("S >= 'abc' AND S < 'abd'", true).toString());
    }

    @Test(expected = SQLException.class)
    public void arithmeticOnAStringFails() throws Exception {
        eval("S + 1", false);
    }

    @Test(expected = SQLException.class)
    public void andOfANumberFails() throws Exception {
        // With no columns at all, the AND still fails, because its operands are numbers rather
        // than booleans.
        new EvalTuple(List.<Column>of()).eval(new AndExpression(new LongValue(1), new LongValue(1)));
    }
}
