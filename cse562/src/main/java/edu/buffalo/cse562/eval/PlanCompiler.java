/*
 * Turns a tree of plan nodes into a matching tree of runtime operators, recursing through compile
 * into each node's children. computeSchema works out each node's output columns, which is how
 * operators that evaluate expressions find where each column sits in a row. When the database
 * names an index directory, the constructor loads the indexes, and table scans then read the index
 * manager's stored rows instead of data files. Sorting goes through a two-pass sort only when a
 * swap directory is set.
 */
package edu.buffalo.cse562.eval;

import edu.buffalo.cse562.Schema;
import edu.buffalo.cse562.SqlException;
import edu.buffalo.cse562.data.DataDecoder;
import edu.buffalo.cse562.eval.agg.AggregateImpl;
import edu.buffalo.cse562.eval.agg.AggregateOperator;
import edu.buffalo.cse562.eval.agg.GroupingAggregateOperator;
import edu.buffalo.cse562.eval.join.HashJoinOperator;
import edu.buffalo.cse562.eval.join.IndexNLJOperator;
import edu.buffalo.cse562.eval.join.MergeJoinOperator;
import edu.buffalo.cse562.eval.join.NestedLoopJoinOperator;
import edu.buffalo.cse562.eval.sort.SortOperator;
import edu.buffalo.cse562.eval.sort.TwoPassSortOperator;
import edu.buffalo.cse562.eval.stream.FileScanOperator;
import edu.buffalo.cse562.expr.TypeExpression;
import edu.buffalo.cse562.index.IndexManager;
import edu.buffalo.cse562.plan.AggregateNode;
import edu.buffalo.cse562.plan.IndexJoinNode;
import edu.buffalo.cse562.plan.IndexScanNode;
import edu.buffalo.cse562.plan.JoinNode;
import edu.buffalo.cse562.plan.LimitNode;
import edu.buffalo.cse562.plan.NullSourceNode;
import edu.buffalo.cse562.plan.PlanNode;
import edu.buffalo.cse562.plan.ProjectionNode;
import edu.buffalo.cse562.plan.ScanNode;
import edu.buffalo.cse562.plan.SelectionNode;
import edu.buffalo.cse562.plan.SortNode;
import edu.buffalo.cse562.plan.UnionNode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;

public class PlanCompiler
{
	Schema.Database db;
	/**
	 * When true, unions keep duplicate rows even if UnionNode.distinct is set.
	 */
	public boolean forceUnionAll=false;
	IndexManager indexManager=null;
	/**
	 * Indexes are loaded once here, so every scan compiled later sees them; an IOException is
	 * rethrown as SqlException.
	 */
	public PlanCompiler(Schema.Database db) throws SqlException {
		this.db = db;
		if(db.indexDir != null){
			try {
				indexManager = db.getIndexManager();
				indexManager.loadIndexes();
			} catch (IOException e){
				throw new SqlException("Error loading index",e);
			}
		}
	}
	
	public Operator compile(PlanNode node) throws SqlException
	{
		// Dispatches on the node's type tag, and each case casts to the node class for that tag;
		// any tag not listed is rejected with SqlException.
		switch(node.type){
		case NULLSOURCE:			return compileNullSource((NullSourceNode) node);
		case PROJECT:		return compileProject(	(ProjectionNode) node);
		case SCAN:			return compileScan(	(ScanNode) node);
		case SELECT:		return compileSelect(	(SelectionNode) node);
		case JOIN:			return compileJoin(	(JoinNode) node);
		case UNION:			return compileUnion(	(UnionNode) node);
		case AGGREGATE:		return compileAggregate((AggregateNode) node);
		case SORT:			return compileSort(	(SortNode) node);
		case LIMIT:			return compileLimit(	(LimitNode) node);
		case INDEXJOIN:	return compileIndexJoin((IndexJoinNode) node);
		case INDEXSCAN:	return compileIndexScan((IndexScanNode) node);
		default: throw new SqlException("Unsupported operator: " + node.type.toString());
		}
	}
	
	public Operator compileNullSource(NullSourceNode node) {
		return new NullSourceOperator(node.rows);
	}
	
	public Operator compileProject(ProjectionNode node) throws SqlException
	{
		// The child's schema is passed so that column expressions resolve against the child's row
		// layout.
		return new ProjectionOperator(compile(node.getChild()), node.getColumns(), computeSchema(node.getChild()));
	}
	
	public Operator compileScan(ScanNode node) throws SqlException
	{
		// An unknown table name fails here at compile time, not when rows are first read.
		Schema.Table table = db.getTable(node.table);
		if(table == null)
			throw new SqlException("Compilation Error: Unknown table:" + node.table);
		// Without an index manager, rows are decoded from the file named after the table with a
		// .dat suffix in the data directory, using a pipe delimiter.
		if(indexManager == null){
			return new FileScanOperator(table, new DataDecoder.CSV("\\|"), new File(db.dataDir, node.table + ".dat"));
		} else {
			return new HeapScanOperator(indexManager, node.table);
		}
	}
	
	public Operator compileIndexScan(IndexScanNode node) throws SqlException
	{
		// Depends on the index manager loaded by the constructor; the scan covers keys from
		// node.low to node.high.
		return new IndexScanOperator(indexManager, node.index, node.low, node.high);
	}

	public Operator compileSelect(SelectionNode node) throws SqlException
	{
		return new SelectionOperator(compile(node.getChild()), node.getCondition(), computeSchema(node.getChild()));
	}
	
	public Operator compileJoin(JoinNode node) throws SqlException
	{
		// NLJ is given each side's column count. HASH and MERGE need an equality predicate and are
		// given each side's schema plus the two operands of that equality.
		switch(node.getJoinType())
		{
		case NLJ:
			return new NestedLoopJoinOperator(compile(node.getLHS()), compile(node.getRHS()),
					node.getLHS().getSchemaVars().size(), node.getRHS().getSchemaVars().size());
		case HASH: 
			BinaryExpression joinExpression = node.getJoinExpression();
			if (!(joinExpression instanceof EqualsTo))
				throw new SqlException("Created Hash Join on non-equality predicate");
			else return new HashJoinOperator( compile(node.getLHS()), compile(node.getRHS()),
					computeSchema(node.getLHS()), computeSchema(node.getRHS()),
					joinExpression.getLeftExpression(), joinExpression.getRightExpression() );	
		case MERGE: 
			if (node.getJoinExpression() instanceof EqualsTo) {
				BinaryExpression expression = node.getJoinExpression();
				return new MergeJoinOperator(
						compile(node.getLHS()), compile(node.getRHS()),
						computeSchema(node.getLHS()), computeSchema(node.getRHS()),
						expression.getLeftExpression(), expression.getRightExpression());
			} else
				throw new SqlException("Created Hash Join on non-equality predicate");
		// TREE joins are built as a nested-loop join wrapped in a selection on the join
		// expression. The selection uses computeSchema(node), which lists the LHS columns followed
		// by the RHS columns.
		case TREE:
			return new SelectionOperator(
					new NestedLoopJoinOperator(
						compile(node.getLHS()), compile(node.getRHS()),
						node.getLHS().getSchemaVars().size(), node.getRHS().getSchemaVars().size()),
					node.getJoinExpression(), computeSchema(node));
		default: throw new SqlException("Unsupported join type: " + node.getJoinType());
		}
	}
	
	public Operator compileIndexJoin(IndexJoinNode node) throws SqlException
	{
		// Passes the compiled child, the loaded index manager, the index to probe and the node's
		// equality expressions, along with the child's schema for evaluating them.
		return new IndexNLJOperator(
				compile(node.getChild()),
				indexManager, 
				node.index, 
				node.buildEqExpressions(), 
				computeSchema(node.getChild()) );
	}

	public Operator compileUnion(UnionNode node) throws SqlException
	{
		UnionOperator o = new UnionOperator(compile(node.getLHS()), compile(node.getRHS()));
		// Duplicate removal comes from wrapping the union in DistinctOperator, which buffers every
		// row. UnionNode.distinct is read as a class-wide flag, not per node, and forceUnionAll
		// overrides it.
		if(!forceUnionAll && UnionNode.distinct) return new DistinctOperator(o);
		else return o;
	}

	public Operator compileAggregate(AggregateNode node) throws SqlException
	{
		List<ProjectionNode.Column> gbVars = node.getGroupByVars();
		List<AggregateNode.AggColumn> aggs = node.getAggregates();
		List<AggregateImpl.Factory> aggFactories = new ArrayList<AggregateImpl.Factory>();
		// One factory per aggregate column, in the node's order. SUM, AVG, MAX and MIN use only
		// the first expression, COUNT uses none, and COUNT_DISTINCT takes the whole expression
		// array.
		for(AggregateNode.AggColumn agg : aggs)
		{
			AggregateImpl.Factory factory;
			switch(agg.aggType)
			{
			case SUM: factory = new AggregateImpl.SumFactory(agg.expr[0]);  break;
			case COUNT: factory = new AggregateImpl.CountFactory(); break;
			case AVG: factory = new AggregateImpl.AvgFactory(agg.expr[0]);  break;
			case MAX: factory = new AggregateImpl.MaxFactory(agg.expr[0]);   break;
			case MIN: factory = new AggregateImpl.MinFactory(agg.expr[0]); break;
			case COUNT_DISTINCT: factory = new AggregateImpl.CountDistinctFactory(agg.expr); break;
			default : throw new SqlException(agg.aggType.toString() + " Aggregates unimplemented");
			}
			aggFactories.add(factory);
		}
		// With no GROUP BY columns a plain aggregate operator is built; otherwise the group-by
		// expressions are pulled from their columns for the grouping operator.
		if(gbVars.size() > 0){
			List<Expression> groupByCols = new ArrayList<Expression>();
			for(ProjectionNode.Column col : gbVars){
				groupByCols.add(col.expr);
			}
			return new GroupingAggregateOperator(compile(node.getChild()), groupByCols, aggFactories, computeSchema(node.getChild()));
		} else {
			return new AggregateOperator(compile(node.getChild()), aggFactories, computeSchema(node.getChild()));
		}
	}

	public Operator compileSort(SortNode node) throws SqlException
	{
		// Without a swap directory the sort runs in a single operator; with one,
		// TwoPassSortOperator is given that directory.
		if(db.swapDir == null)
			return new SortOperator(compile(node.getChild()), node.getSorts(), computeSchema(node.getChild()));
		else
			return new TwoPassSortOperator(compile(node.getChild()), node.getSorts(), computeSchema(node.getChild()), db.swapDir);
	}

	public Operator compileLimit(LimitNode node) throws SqlException {
		// The count is passed before the offset, matching LimitOperator's constructor order of
		// source, cnt, offset.
		return new LimitOperator(compile(node.getChild()), node.getCount(), node.getOffset());
	}
	
	/**
	 * Builds a plan node's output column list without compiling anything, recursing into children;
	 * the evaluators are handed this list to locate columns in rows.
	 */
	public Schema.Table computeSchema(PlanNode node) throws SqlException
	{
		switch(node.type){
		case NULLSOURCE: return new Schema.Table();
		case PROJECT:
			ProjectionNode pnode = (ProjectionNode) node;
			// Each projected column is tagged with the node's range variable and typed from its
			// expression against the child's schema.
			Schema.Table insch = computeSchema(pnode.getChild());
			Schema.Table outsch = new Schema.Table();
			for(ProjectionNode.Column c : pnode.getColumns()){
				outsch.add(new Schema.Column(
						pnode.getRangeVariable(),
						c.name,
						new TypeExpression(insch).type(c.expr)));
			}
			return outsch;
		case SCAN:
			return ((ScanNode) node).schema;
		case SELECT:
		// These node types keep the child's columns unchanged, so they forward its schema.
		case SORT:
		case LIMIT:
			return computeSchema(((PlanNode.Unary) node).getChild());
		// Join rows are typed as the LHS columns followed by the RHS columns.
		case JOIN:
			JoinNode jnode = (JoinNode) node;
			Schema.Table joinSch = new Schema.Table ();
			joinSch.addAll(computeSchema(jnode.getLHS()));
			joinSch.addAll(computeSchema(jnode.getRHS()));
			return joinSch;
		case UNION:
			UnionNode unode = (UnionNode) node;
			Schema.Table lhsSch = computeSchema(unode.getLHS());
			Schema.Table rhsSch = computeSchema(unode.getRHS());
			// Both union sides must agree position by position in column count, name and type, and
			// the LHS schema becomes the result; for example, (a INT) against (b INT) fails on the
			// name.
			if(lhsSch.size() != rhsSch.size())
				throw new SqlException("Union of mismatched schemas (length)");
			for(int i=0; i<lhsSch.size(); i++){
				Schema.Column lhs = lhsSch.get(i);
				Schema.Column rhs = rhsSch.get(i);
				if(!lhs.name.equals(rhs.name))
					throw new SqlException("Union of mismatched schemas (" + lhs.name + " != " + rhs.name + ")");
				if(!lhs.type.equals(rhs.type))
					throw new SqlException("Union of mismatched schemas (type: " + lhs.name + " != " + rhs.name + ")");
			}
			return lhsSch;
		case AGGREGATE:
			AggregateNode anode = (AggregateNode) node;
			Schema.Table aggInsch = computeSchema(anode.getChild());
			Schema.Table aggOutsch = new Schema.Table();
			// Group-by columns come first, then one column per aggregate, in the node's order.
			for(ProjectionNode.Column c : anode.getGroupByVars()){
				aggOutsch.add(new Schema.Column(
						anode.getRangeVariable(),
						c.name,
						new TypeExpression(aggInsch).type(c.expr)));
			}
			for(AggregateNode.AggColumn agg : anode.getAggregates()){
				Schema.Type t;
				// COUNT and COUNT_DISTINCT produce INT and AVG produces FLOAT; every other kind
				// takes the type of its first expression.
				switch(agg.aggType)
				{
				case COUNT:
				case COUNT_DISTINCT:
					t = Schema.Type.INT; break;
				case AVG:
					t = Schema.Type.FLOAT; break;
				default:
					t = new TypeExpression(aggInsch).type(agg.expr[0]); break;
				}
				aggOutsch.add(new Schema.Column(
						anode.getRangeVariable(),
						agg.name,
						t));
			}
			return aggOutsch;
		case INDEXJOIN:
			IndexJoinNode inode = (IndexJoinNode) node;
			Schema.Table indexJoinSch = new Schema.Table ();
			indexJoinSch.addAll(computeSchema(inode.getChild()));
			// Index join rows are the child's columns followed by the node's sourceSchema.
			indexJoinSch.addAll(inode.sourceSchema);
			return indexJoinSch;
		case INDEXSCAN:
			return ((IndexScanNode) node).schema;
		default : throw new SqlException("Unsupported operator: " + node.type.toString());
		}
		
	}
}
