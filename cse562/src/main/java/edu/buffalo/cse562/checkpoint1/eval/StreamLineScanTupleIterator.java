package edu.buffalo.cse562.checkpoint1.eval;

import edu.buffalo.cse562.data.DataDecoder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.List;

import net.sf.jsqlparser.expression.DateValue;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.LeafValue;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.statement.create.table.ColDataType;

/**
 * Reads one row per line of a stream. The decoder splits a line into fields, and each field is
 * typed by its column's declared type: int to LongValue; decimal, float and double to DoubleValue;
 * date to DateValue; anything else to StringValue.
 */
public abstract class StreamLineScanTupleIterator extends TupleIterator {
	List<ColDataType> schema;
	DataDecoder decoder;
	BufferedReader source = null;
	String nextLine = null;

	public StreamLineScanTupleIterator(List<ColDataType> schema, DataDecoder decoder) throws SQLException {
		this.schema = schema;
		this.decoder = decoder;
	}

	/** Returns a new stream at the start of the data, so a reset can read it again. */
	public abstract InputStream freshStream() throws SQLException;

	public void reset() throws SQLException {
		try {
			if (source != null) {
				source.close();
			}
		} catch (IOException e) {
			throw new SQLException(e.toString(), e);
		}
		// The reader decodes with the platform default charset.
		source = new BufferedReader(new InputStreamReader(freshStream()));
		// The lookahead line belongs to the old stream, so it is dropped.
		nextLine = null;
	}

	public void fullReset() throws SQLException {
		reset();
	}

	/** Reads ahead one line and keeps it for the next read. */
	public boolean done() throws SQLException {
		if (nextLine == null) {
			if (source == null) {
				// The stream opens lazily on the first done or read, not in the constructor.
				reset();
			}
			try {
				nextLine = source.readLine();
			} catch (IOException e) {
				throw new SQLException(e.toString(), e);
			}
		}
		return nextLine == null;
	}

	public LeafValue[] read() throws SQLException {
		if (done()) {
			return null;
		}
		// nextLine is cleared only after splitting, so the next done reads a fresh line.
		String[] fields = decoder.split(nextLine);
		nextLine = null;
		LeafValue[] row = new LeafValue[schema.size()];
		for (int i = 0; i < row.length; i++) {
			// Type names match in any case, e.g. int, Int and INT.
			String type = schema.get(i).getDataType().toUpperCase();
			if (type.equals("INT") || type.equals("INTEGER")) {
				// A non-numeric field throws NumberFormatException. A line with fewer fields than
				// the schema throws ArrayIndexOutOfBoundsException, and extra fields are ignored.
				row[i] = new LongValue(Long.parseLong(fields[i]));
			} else if (type.equals("DECIMAL") || type.equals("FLOAT") || type.equals("DOUBLE")) {
				row[i] = new DoubleValue(Double.parseDouble(fields[i]));
			} else if (type.equals("DATE")) {
				// The field is wrapped in single quotes, which the DateValue and StringValue
				// constructors take off again.
				row[i] = new DateValue("'" + fields[i] + "'");
			} else {
				row[i] = new StringValue("'" + fields[i] + "'");
			}
		}
		return row;
	}
}
