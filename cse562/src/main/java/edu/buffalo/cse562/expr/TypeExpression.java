/*
 * Computes the Schema.Type of a parsed SQL expression by checking its class. Arithmetic recurses
 * into both operands and combines numeric types. Comparisons, logic and the other predicates are
 * BOOL without their operands being checked. Constants map directly to their types. Columns are
 * resolved through the schema table, and a CASE is typed from one of its branches. A SqlException
 * is thrown for non-numeric arithmetic, an unknown column or an unhandled node.
 */
package edu.buffalo.cse562.expr;

import edu.buffalo.cse562.Schema;
import edu.buffalo.cse562.SqlException;

import net.sf.jsqlparser.expression.AllComparisonExpression;
import net.sf.jsqlparser.expression.AnyComparisonExpression;
import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.CaseExpression;
import net.sf.jsqlparser.expression.DateValue;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.WhenClause;
import net.sf.jsqlparser.expression.operators.arithmetic.Addition;
import net.sf.jsqlparser.expression.operators.arithmetic.Concat;
import net.sf.jsqlparser.expression.operators.arithmetic.Division;
import net.sf.jsqlparser.expression.operators.arithmetic.Multiplication;
import net.sf.jsqlparser.expression.operators.arithmetic.Subtraction;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.Between;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExistsExpression;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.expression.operators.relational.Matches;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.schema.Column;

/**
 * Type-check an Expression instance.
 * If there's a column reference, then use the Table object
 * to type-check that.
 */
public class TypeExpression {

	/**
	 * The scope for column lookups. Each Column node is resolved against it by qualifier and name.
	 */
	public Schema.Table schema;
	/**
	 * Starts from an empty Schema.Table. Expressions without columns never reach a lookup, so they
	 * type normally with this scope.
	 */
	public TypeExpression ( ) { this ( new Schema.Table() ); }
	public TypeExpression ( Schema.Table schema ) { this.schema = schema; }
	
	/**
	 * Accepts only INT or FLOAT and returns the value unchanged so callers can test it inline.
	 * BOOL, DATE and STRING throw with the type that was found.
	 */
	public Schema.Type assertNumeric ( Schema.Type found ) throws SqlException {
		if ( found != Schema.Type.INT && found != Schema.Type.FLOAT )
			throw new SqlException ( "Typecheck Error: Found " + found + ", but expected a number" );
		return found;
	}
	/**
	 * FLOAT wins over INT: INT + FLOAT is FLOAT and INT * INT is INT. The | does not
	 * short-circuit, so both sides are passed to assertNumeric.
	 */
	public Schema.Type escalateNumeric ( Schema.Type lhs, Schema.Type rhs ) throws SqlException {
		if ( assertNumeric(lhs) == Schema.Type.FLOAT | assertNumeric(rhs) == Schema.Type.FLOAT )
			return Schema.Type.FLOAT;
		return Schema.Type.INT;
	}
	/**
	 * Only reached for Addition, Division, Multiplication and Subtraction, which are all binary.
	 * For example, with a as INT, a / 2 gives INT and INT, so INT, while a * 1.5 gives FLOAT.
	 * Integer division is typed INT.
	 */
	public Schema.Type arith ( Expression e ) throws SqlException {
		BinaryExpression be = (BinaryExpression)e;
		return escalateNumeric ( type( be.getLeftExpression() ),
					 type( be.getRightExpression()) );
	}
	
	
	// --------------------------------------------------
	
	public Schema.Type type ( Expression e ) throws SqlException {
		/* Arithmetic Operators */
		if (e instanceof Addition)
			return arith(e);
		else if (e instanceof Division)
			return arith(e);
		else if (e instanceof Multiplication)
			return arith(e);
		else if (e instanceof Subtraction)
			return arith(e);
		
		/* Logic Operators */
		else if (e instanceof AndExpression)
			return Schema.Type.BOOL;
		else if (e instanceof OrExpression)
			return Schema.Type.BOOL;
		
		/* Comparison */
		else if (e instanceof EqualsTo)
			return Schema.Type.BOOL;
		else if (e instanceof NotEqualsTo)
			return Schema.Type.BOOL;
		else if (e instanceof GreaterThan)
			return Schema.Type.BOOL;
		else if (e instanceof GreaterThanEquals)
			return Schema.Type.BOOL;
		else if (e instanceof MinorThan)
			return Schema.Type.BOOL;
		else if (e instanceof MinorThanEquals)
			return Schema.Type.BOOL;
		
		/* Constants */
		else if (e instanceof DateValue)
			return Schema.Type.DATE;
		else if (e instanceof DoubleValue)
			return Schema.Type.FLOAT;
		else if (e instanceof LongValue)
			return Schema.Type.INT;
		else if (e instanceof StringValue)
			return Schema.Type.STRING;
		
		/* Special */
		else if (e instanceof CaseExpression)
			return type ( (CaseExpression)e );
		else if (e instanceof Parenthesis)
			return type ( ((Parenthesis)e).getExpression() );
		
		/* Special : Columns! */
		else if (e instanceof Column)
			return type ( (Column)e );
		
		/* Other predicates and operators */
		else if (e instanceof AllComparisonExpression)
			return Schema.Type.BOOL;
		else if (e instanceof AnyComparisonExpression)
			return Schema.Type.BOOL;
		else if (e instanceof Between)
			return Schema.Type.BOOL;
		else if (e instanceof ExistsExpression)
			return Schema.Type.BOOL;
		else if (e instanceof InExpression)
			return Schema.Type.BOOL;
		else if (e instanceof LikeExpression)
			return Schema.Type.BOOL;
		else if (e instanceof Matches)
			return Schema.Type.BOOL;
		else if (e instanceof Concat)
			return Schema.Type.STRING;
		else if (e instanceof IsNullExpression)
			return Schema.Type.BOOL;
		else
			throw new SqlException ( "Invalid or unhandled operator:" + e );
	}
	
	
	/**
	 * The type of a CASE comes from its ELSE branch, or from its first THEN when it has no ELSE.
	 */
	public Schema.Type type ( CaseExpression c ) throws SqlException {
		// Only one branch is typed and the others are not examined, so a CASE whose THEN values
		// differ takes the type of the selected branch. When there is no ELSE, the first WHEN
		// clause is required to exist.
		if ( c.getElseExpression() == null )
			return type ( ((WhenClause)c.getWhenClauses().get(0)).getThenExpression() );
		return type ( c.getElseExpression() );
	}
	public Schema.Type type ( Column col ) throws SqlException {
		// Unlike ExtractSchema, the table part is read without a null check, so the column is
		// expected to carry a table.
		Schema.Var v = new Schema.Var ( col.getTable().getName(), col.getColumnName() );
		Schema.Column c = schema.lookup( v );
		// When lookup finds no match it returns null, which becomes the out-of-scope error below.
		if ( c!= null )
			return c.type;
		throw new SqlException ( "Column out scope: " + col.toString() );
	}
}
