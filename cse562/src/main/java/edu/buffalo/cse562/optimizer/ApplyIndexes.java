package edu.buffalo.cse562.optimizer;

import edu.buffalo.cse562.Schema;
import edu.buffalo.cse562.SqlException;
import edu.buffalo.cse562.data.Datum;
import edu.buffalo.cse562.expr.EvalExpression;
import edu.buffalo.cse562.expr.ExtractSchema;
import edu.buffalo.cse562.index.IndexDefinition;
import edu.buffalo.cse562.plan.IndexJoinNode;
import edu.buffalo.cse562.plan.IndexScanNode;
import edu.buffalo.cse562.plan.JoinNode;
import edu.buffalo.cse562.plan.PlanNode;
import edu.buffalo.cse562.plan.ScanNode;
import edu.buffalo.cse562.plan.SelectionNode;

import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.sf.jsqlparser.schema.Column;

/**
 * Implements the following plan transformations:
 * <ul>
 * <li>Join: --> IndexJoinNode</li>
 * <li>Select over Scan: --> IndexScanNode</li>
 * </ul>
 */
public class ApplyIndexes extends PlanRewrite {

	Schema.Database db;
	
	public ApplyIndexes(Schema.Database db) {
		super(true);
		this.db = db;
	}

	@Override
	public PlanNode apply(PlanNode node) throws SqlException {
		switch(node.type) {
		case JOIN:
			return apply((JoinNode)node);
		case SELECT:
			return apply((SelectionNode)node);
		default:
			return node;
		}
	}
	
	/**
	 * Replace a JoinNode with an IndexJoinNode.
	 *
	 * @param node
	 * 	   The node to replace.
	 * @return A new IndexJoinNode if successful,
	 * 	    		otherwise the original node.
	 */
	public PlanNode apply(JoinNode node) {
		if(db.debug) {
			System.out.println("--- Trying to indexify ---");
			System.out.println(" ==> " + node.getJoinExpression());
		}
		// Verify that this is an indexable join.
		ScanNode file;
		PlanNode other;
		// When both children are scans, the right-hand one is the one probed through an index; the
		// left-hand scan is tried only when the right-hand child is not a scan.
		if(node.getRHS().type == PlanNode.Type.SCAN) {
			file = (ScanNode)node.getRHS();
			other = node.getLHS();
		} else if(node.getLHS().type == PlanNode.Type.SCAN) {
			file = (ScanNode)node.getLHS();
			other = node.getRHS();
		} else {
			if(db.debug) {
				System.out.println("Invalid child types");
			}
			return node;
		}
		// Schema of the scanned table; a join column counts only if it belongs to this schema.
		List<Schema.Var> fileSch = file.getSchemaVars();
		
		// Verify that the join expression is indexable.
		BinaryExpression joinExpr = node.getJoinExpression();
		if(joinExpr == null) {
			return node;
		}
		if(db.debug) {
			System.out.println("Valid join condition: " + joinExpr);
		}
		Column joinCol = null;
		Expression otherExpr = null;
		
		if(joinExpr instanceof EqualsTo) {
			if(db.debug) {
				System.out.println("Join condition is EQ");
			}
			// The join column may sit on either side of the equality; the left side is tried
			// first, and the opposite operand becomes the per-row lookup expression.
			if(joinExpr.getLeftExpression() instanceof Column) {
				if(db.debug) {
					System.out.println("LHS is column");
				}
				joinCol = (Column)joinExpr.getLeftExpression();
				if(fileSch.indexOf(Schema.Var.fromColumn(joinCol)) >= 0) {
					otherExpr = joinExpr.getRightExpression();
				} else {
					joinCol = null;
				}
			}
			if(joinCol == null && joinExpr.getRightExpression() instanceof Column) {
				if(db.debug) {
					System.out.println("RHS is column");
				}
				joinCol = (Column)joinExpr.getRightExpression();
				if(fileSch.indexOf(Schema.Var.fromColumn(joinCol)) >= 0) {
					otherExpr = joinExpr.getLeftExpression();
				} else {
					joinCol = null;
				}
			}
		}
		if(joinCol == null) {
			// no indexable columns.
			return node;
		}
		
		
		// Use the first index whose leading column is the join column.
		IndexDefinition idx = null;
		// Candidates are tried in order and the first whose leading column matches wins. Index
		// column names are compared against the upper-cased column name.
		for(IndexDefinition candidate : db.indexes.get(file.table)) {
			if(db.debug) {
				System.out.println("Checking " + candidate);
			}
			if(candidate.getColumns().get(0).equals(joinCol.getColumnName().toUpperCase())) {
				if(db.debug) {
					System.out.println("Has the right column");
				}
				
				if(db.debug) {
					System.out.println("Schema: " + file.schema);
				}
				IndexJoinNode ret = new IndexJoinNode(otherExpr, joinCol, candidate, file.schema);
				// The scan is absorbed into the IndexJoinNode, so only the other input remains as
				// its child.
				ret.setChild(other);
				
				return ret;
			}
		}
		
		
		return node;
	}
	
	
	/**
	 * Replace a ScanNode with a IndexScanNode.
	 *
	 * @param node
	 * 	   The selection node to replace.
	 * @return A new IndexScanNode if successful,
	 * 	    			otherwise the original node.
	 */
	public PlanNode apply(SelectionNode node) throws SqlException {
		// Only a selection sitting directly on a scan can become an index scan.
		if(node.getChild().type != PlanNode.Type.SCAN) {
			return node;
		}
		final ScanNode file = (ScanNode)node.getChild();
		
		
		if(db.debug) {
			System.out.println("--- Trying to indexify (IndexScan) ---");
			System.out.println(node.toString());
		}
		
		// Returns on the first candidate index with a usable bound; later candidates are never
		// compared against it.
		for(IndexDefinition candidate : db.indexes.get(file.table)) {
			if(db.debug) {
				System.out.println("Trying Access Path: " + candidate);
			}
			
			// Per index column: the upper and lower bound expressions, the clauses they come from,
			// and whether each bound is inclusive. An equality fills both sides as inclusive.
			Expression[] highExprs = new Expression[candidate.getColumns().size()];
			Expression[] lowExprs = new Expression[candidate.getColumns().size()];
			Expression[] highClauses = new Expression[candidate.getColumns().size()];
			Expression[] lowClauses = new Expression[candidate.getColumns().size()];
			boolean[] highEqs = new boolean[candidate.getColumns().size()];
			boolean[] lowEqs = new boolean[candidate.getColumns().size()];
			List<Expression> leftOverClauses = new ArrayList<Expression>();
			for(Expression anyClause : node.conjunctiveClauses()) {
				// Check to see if this clause is usable.
				
				if(db.debug) {
					System.out.println("   Checking utility of " + anyClause);
				}
				boolean found = false;
				if(anyClause instanceof EqualsTo) {
					BinaryExpression clause = (BinaryExpression)anyClause;
					if(db.debug) {
						System.out.println("      Equality constraint");
					}
					Column col = null;
					Expression cmp = null;
					if(clause.getLeftExpression() instanceof Column) {
						col = (Column)clause.getLeftExpression();
						cmp = clause.getRightExpression();
					} else if (clause.getRightExpression() instanceof Column) {
						col = (Column)clause.getRightExpression();
						cmp = clause.getLeftExpression();
					}
					if(col != null) {
						int idx = candidate.getColumns().indexOf(col.getColumnName().toUpperCase());
						// Only comparands that reference no columns are accepted, because they
						// must be evaluated once into a fixed key.
						if(idx >= 0 && ExtractSchema.extract(cmp, db).size() == 0) {
							found = true;
							
							// First, check to see if we're compounding an existing index.
							if(lowExprs[idx] != null) {
								leftOverClauses.add(lowClauses[idx]);
							}
							
							if(highExprs[idx] != null && !leftOverClauses.contains(highClauses[idx])) {
								leftOverClauses.add(highClauses[idx]);
							}
							
							// Enter this expression into the index!
							highExprs[idx] = cmp;
							lowExprs[idx] = cmp;
							highClauses[idx] = anyClause;
							lowClauses[idx] = anyClause;
							highEqs[idx] = true;
							lowEqs[idx] = true;
						}
					}
				} else if (
						anyClause instanceof GreaterThan ||
						anyClause instanceof GreaterThanEquals ||
						anyClause instanceof MinorThan ||
						anyClause instanceof MinorThanEquals
						) {
					if(db.debug) {
						System.out.println("      Inequality constraint");
					}
					BinaryExpression clause = (BinaryExpression)anyClause;
					boolean eq = clause instanceof GreaterThanEquals || clause instanceof MinorThanEquals;
					boolean lt = clause instanceof MinorThan || clause instanceof MinorThanEquals;
					
					Column col = null;
					Expression cmp = null;
					if(clause.getLeftExpression() instanceof Column) {
						col = (Column)clause.getLeftExpression();
						cmp = clause.getRightExpression();
					} else if (clause.getRightExpression() instanceof Column) {
						col = (Column)clause.getRightExpression();
						cmp = clause.getLeftExpression();
						// Reverse the sign.
						lt = !lt;
					}
					if(col != null) {
						if(db.debug) {
							System.out.println("      Expression form is meaningful");
						}
						int idx = candidate.getColumns().indexOf(col.getColumnName().toUpperCase());
						if(idx >= 0) {
							if(db.debug) {
								System.out.println("      Column is being indexed");
							}
							if(ExtractSchema.extract(cmp, db).size() == 0) {
								found = true;
								// lt means the column is bounded from above, so the comparand goes
								// into the high key.
								if(lt) {
									// Less than (high)
									if(highExprs[idx] != null) {
										leftOverClauses.add(highClauses[idx]);
									}
									highExprs[idx] = cmp;
									highClauses[idx] = anyClause;
									highEqs[idx] = eq;
								} else {
									// Greater than (low)
									if(lowExprs[idx] != null) {
										leftOverClauses.add(lowClauses[idx]);
									}
									lowExprs[idx] = cmp;
									lowClauses[idx] = anyClause;
									lowEqs[idx] = eq;
								}
							}
						}
					}
				}
				if(!found) {
					leftOverClauses.add(anyClause);
				} else {
					if(db.debug) {
						System.out.println("      Expression is useful for index!");
					}
				}
			}
			
			// And now, check to see if this is a usable access path.
			// An access path is usable if the depth of a contiguous set
			// of constants from the first column is at least one.
			// The last usable column may be an inequality.
			boolean done = false;
			int validHighDepth = -1;
			int validLowDepth = -1;
			// We may not create a key that has holes in it.
			for(int i = 0; !done && i < highExprs.length && highExprs[i] != null; i++) {
				if(i <= 0 || highEqs[i-1]) {
					validHighDepth = i;
				} else {
					done = true;
				}
			}
			
			done = false;
			for(int i = 0; !done && i < lowExprs.length && lowExprs[i] != null; i++) {
				if(i <= 0 || lowEqs[i-1]) {
					validLowDepth = i;
				} else {
					done= true;
				}
			}
			
			// Neither key bounds even the leading column, so this index cannot restrict the scan.
			if(validHighDepth < 0 && validLowDepth < 0) {
				// This index is not usable.
				continue;
			}
			
			if(db.debug) {
				System.out.println("Index is usable.");
				System.out.println("" + (validLowDepth+1) + "/" + lowEqs.length + " keys for lower bound: ");
				System.out.println("" + (validHighDepth+1) + "/" + highEqs.length + " keys for upper bound: ");
			}
			
			// Build the datum key now.
			EvalExpression eval = new EvalExpression();
			Datum[] lowKey = new Datum[candidate.getColumns().size()];
			for(int i = 0; i < lowKey.length; i ++) {
				// Positions past the usable depth are left null in the key, and their clauses are
				// moved to the remaining clauses.
				if(i <= validLowDepth) {
					lowKey[i] = eval.eval(lowExprs[i]);
				} else {
					if(lowExprs[i] != null) {
						leftOverClauses.add(lowClauses[i]);
					}
					lowKey[i] = null;
				}
			}
			Datum[] highKey = new Datum[candidate.getColumns().size()];
			for(int i = 0; i < highKey.length; i ++) {
				if(i <= validHighDepth) {
					highKey[i] = eval.eval(highExprs[i]);
				} else {
					if(highExprs[i] != null && !leftOverClauses.contains(highClauses[i])) {
						leftOverClauses.add(highClauses[i]);
					}
					highKey[i] = null;
				}
			}
			
			// Construct a new index scan node.
			PlanNode ret = new IndexScanNode(
					file.table,
					file.schema,
					candidate,
					new IndexDefinition.Key(lowKey, validLowDepth < 0 ? false : !lowEqs[validLowDepth]),
					new IndexDefinition.Key(highKey, validHighDepth < 0 ? true : highEqs[validHighDepth]));
			

			// Clauses the index could not absorb are re-applied as a selection above the index
			// scan.
			if(leftOverClauses.size() > 0) {
				SelectionNode newSel = new SelectionNode(leftOverClauses);
				newSel.setChild(ret);
				ret = newSel;
			}
			
			return ret;
		}
		
		return node;
	}
}
