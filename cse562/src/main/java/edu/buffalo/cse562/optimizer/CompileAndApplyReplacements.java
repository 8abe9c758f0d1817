/*
 * Compiles the expressions held by projection, selection, join and sort nodes through
 * CompileExpression, passing the replacement map so that variables found in it can be substituted
 * during compilation. apply chooses the schema each expression is compiled against. Projection and
 * sort nodes are rebuilt from rewritten columns and orderings, while selection and join nodes are
 * updated in place. The map is held by reference, so entries its owner adds later are seen by
 * later rewrites.
 */
package edu.buffalo.cse562.optimizer;

import edu.buffalo.cse562.Schema;
import edu.buffalo.cse562.SqlException;
import edu.buffalo.cse562.expr.CompileExpression;
import edu.buffalo.cse562.plan.JoinNode;
import edu.buffalo.cse562.plan.PlanNode;
import edu.buffalo.cse562.plan.ProjectionNode;
import edu.buffalo.cse562.plan.SelectionNode;
import edu.buffalo.cse562.plan.SortNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.Expression;

/**
 * Compile all Expression nodes with CompileExpression... But also
 * Replace any terminals with replacements when necessary.
 */
public class CompileAndApplyReplacements extends PlanRewrite {

	Schema.Database db;
	Map<Schema.Var, Expression> replacements;
	
	public CompileAndApplyReplacements(Schema.Database db, Map<Schema.Var, Expression> replacements) {
		super(false);
		this.db = db;
		this.replacements = replacements;
	}

	/**
	 * A null expression returns null, so a node with no condition or join expression passes
	 * through. A new CompileExpression is built for each call with the given schema context.
	 */
	public Expression rewrite(Expression e, List<Schema.Var> ctx) throws SqlException {
		if(db.debug) {
			System.out.println("Rewriting Expression: " + e);
		}
		if(e == null) {
			return null;
		}
		return new CompileExpression(db, replacements, ctx).rewrite(e);
	}
	
	@Override
	public PlanNode apply(PlanNode node) throws SqlException {
		// Expressions are compiled against the schema variables of the rows they are evaluated on:
		// a projection's input, and this node's own schema for the others.
		List<Schema.Var> ctx = node.getSchemaVars();
		switch(node.type) {
		case PROJECT: {
			ProjectionNode pn = (ProjectionNode)node;
			ArrayList<ProjectionNode.Column> cols = new ArrayList<ProjectionNode.Column>();
			for(ProjectionNode.Column col : pn.getColumns()) {
				// Projection columns are computed from the child's rows, so they are compiled
				// against the child's schema rather than the projection's own output.
				cols.add(new ProjectionNode.Column(col.name, rewrite(col.expr, pn.getChild().getSchemaVars())));
			}
			// make builds a new node, so the caller has to use the returned value instead of pn.
			// The same holds for the sort case below.
			return ProjectionNode.make(pn.getRangeVariable(), pn.getChild(), cols);
		}
		case SELECT: {
			SelectionNode sn = (SelectionNode)node;
			sn.setCondition(rewrite(sn.getCondition(), ctx));
			break;
		}
		case JOIN: {
			JoinNode jn = (JoinNode)node;
			// The compiled result is cast back to BinaryExpression to fit setJoinExpression.
			jn.setJoinExpression((BinaryExpression) rewrite(jn.getJoinExpression(), ctx));
			break;
		}
		case SORT: {
			SortNode sn = (SortNode)node;
			ArrayList<SortNode.Ordering> sorts = new ArrayList<SortNode.Ordering>();
			for(SortNode.Ordering sort : sn.getSorts()) {
				sorts.add(new SortNode.Ordering(rewrite(sort.expr, ctx), sort.ascending));
			}
			return SortNode.make(sn.getChild(), sorts);
		}
		}
		return node;
	}
}
