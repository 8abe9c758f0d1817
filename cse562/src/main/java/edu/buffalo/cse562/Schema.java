package edu.buffalo.cse562;

import edu.buffalo.cse562.data.Datum;
import edu.buffalo.cse562.expr.EvalExpression;
import edu.buffalo.cse562.index.IndexDefinition;
import edu.buffalo.cse562.index.IndexManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
/**
 * Names and types of the data: databases hold tables, tables hold typed columns, and a Var names
 * a column, qualified by its table or range variable or not at all. Names are upper-cased.
 */
public class Schema {

	/**
	 * Column types used across plans and storage.
	 */
	public enum Type { INT, FLOAT, DATE, STRING, BOOL }

	/**
	 * A column name with an optional table qualifier. Both take part in equality, so A and R.A are
	 * different Vars.
	 */
	public static class Var {
		public final String table;
		public final String name;

		public Var(String table, String name) {
			// The table may be null for an unqualified name. The name must not be null.
			this.table = table == null ? null : table.toUpperCase();
			this.name = name.toUpperCase();
		}

		public Var(String name) {
			this(null, name);
		}

		public static Var fromColumn(net.sf.jsqlparser.schema.Column c) {
			// A table with a null name also gives an unqualified Var.
			return new Var(c.getTable() == null ? null : c.getTable().getName(), c.getColumnName());
		}

		public net.sf.jsqlparser.schema.Column toColumn() {
			// An unqualified Var gives a Table with a null name, so a Column made this way
			// converts back to the same Var.
			return new net.sf.jsqlparser.schema.Column(new net.sf.jsqlparser.schema.Table(null, table), name);
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Var)) return false;
			Var v = (Var) o;
			return name.equals(v.name) && (table == null ? v.table == null : table.equals(v.table));
		}

		@Override
		public int hashCode() {
			// Built from the same two fields as equals, so equal Vars hash alike.
			return name.hashCode() * 31 + (table == null ? 0 : table.hashCode());
		}

		@Override
		public String toString() {
			// Prints as R.A, or as A when there is no table.
			return table == null ? name : table + "." + name;
		}
	}

	public static class Column {
		public final Var name;
		public final Type type;

		/**
		 * A null range variable makes the column unqualified.
		 */
		public Column(String rangeVariable, String name, Type type) {
			this.name = new Var(rangeVariable, name);
			this.type = type;
		}

		public Var getName() {
			return name;
		}

		@Override
		public String toString() {
			return name + ":" + type;
		}
	}

	/** The columns of a table or of a plan node's rows, in row order. */
	public static class Table extends ArrayList<Column> {
		public List<Var> names() {
			List<Var> ret = new ArrayList<Var>();
			for (Column c : this) ret.add(c.name);
			return ret;
		}

		public Type[] types() {
			Type[] ret = new Type[size()];
			for (int i = 0; i < ret.length; i++) ret[i] = get(i).type;
			return ret;
		}

		/** The column named v, or null. */
		public Column lookup(Var v) {
			for (Column c : this) {
				// The whole Var must match, so an unqualified A does not find R.A. The first match
				// wins.
				if (c.name.equals(v)) return c;
			}
			return null;
		}

		/** An evaluator whose scope binds each column's Var to the row value at its position. */
		public EvalExpression evaluator(Datum[] row) {
			Map<Var, Datum> scope = new HashMap<Var, Datum>();
			// The row needs at least size() values. A repeated Var keeps the value of its last
			// position.
			for (int i = 0; i < size(); i++) scope.put(get(i).name, row[i]);
			return new EvalExpression(scope);
		}
	}

	public static class Database {
		public boolean debug = false;
		public File dataDir = null;
		public File swapDir = null;
		public File indexDir = null;
		/** Declared indexes by table; every table created has an entry, possibly empty. */
		public Map<String, List<IndexDefinition>> indexes = new HashMap<String, List<IndexDefinition>>();
		public Map<String, Table> tables = new HashMap<String, Table>();
		IndexManager indexManager = null;

		/** The table's stored columns, unqualified, or null for an unknown table. */
		public Table getTable(String name) {
			// A null name throws before the lookup.
			return tables.get(name.toUpperCase());
		}

		/**
		 * The one index manager of this database. Its indexes are opened at once, so that every
		 * later write to a table reaches them.
		 */
		public IndexManager getIndexManager() throws IOException {
			if (indexManager == null) {
				indexManager = new IndexManager(this);
				indexManager.loadIndexes();
			}
			return indexManager;
		}
	}
}
