package edu.buffalo.cse562.plan;

import edu.buffalo.cse562.Schema;
import edu.buffalo.cse562.SqlException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;

/**
 * Keeps the rows of its child for which the condition is true.
 */
public class SelectionNode extends PlanNode.Unary {
    protected Expression condition;

    public SelectionNode(Expression condition) {
        super(Type.SELECT);
        this.condition = condition;
    }

    /** The clauses are joined with AND. */
    public SelectionNode(List<Expression> clauses) throws SqlException {
        super(Type.SELECT);
        setCondition(clauses);
    }

    public Expression getCondition() { return condition; }
    public void setCondition(Expression condition) { this.condition = condition; }

    /** Joins the clauses with AND; a selection needs at least one. */
    public void setCondition(Collection<Expression> clauses) throws SqlException {
        // An empty list is rejected here. The static make instead returns its child when it has no
        // clauses.
        if(clauses.isEmpty()) throw new SqlException("Selection without a condition");
        condition = and(clauses);
    }

    /**
     * Left-deep: [A, B, C] gives (A AND B) AND C. An empty collection gives null.
     */
    static Expression and(Collection<Expression> clauses) {
        Expression ret = null;
        for(Expression clause : clauses) {
            ret = ret == null ? clause : new AndExpression(ret, clause);
        }
        return ret;
    }

    /** The condition split at each AND, also inside parentheses: A AND (B AND C) gives A, B, C. */
    public Iterable<Expression> conjunctiveClauses() {
        List<Expression> ret = new ArrayList<Expression>();
        split(condition, ret);
        return ret;
    }

    static void split(Expression e, List<Expression> clauses) {
        // Negated parentheses or ANDs stay whole, since splitting NOT (A AND B) into A and B would
        // change its meaning.
        if(e instanceof Parenthesis && !((Parenthesis)e).isNot()) {
            split(((Parenthesis)e).getExpression(), clauses);
        } else if(e instanceof AndExpression && !((AndExpression)e).isNot()) {
            split(((AndExpression)e).getLeftExpression(), clauses);
            split(((AndExpression)e).getRightExpression(), clauses);
        } else {
            clauses.add(e);
        }
    }

    /** A selection of the clauses over child, or child itself when there are none. */
    public static PlanNode make(PlanNode child, Set<Expression> clauses) {
        // Clause order in the condition follows the set's iteration order.
        if(clauses.isEmpty()) return child;
        // Uses the constructor taking one expression, so an empty set never reaches the
        // exception-throwing path.
        SelectionNode s = new SelectionNode(and(clauses));
        s.setChild(child);
        return s;
    }

    @Override
    public List<Schema.Var> getSchemaVars() { return getChild().getSchemaVars(); }

    @Override
    public String detailString() { return super.detailString() + " [" + condition + "]"; }
}
