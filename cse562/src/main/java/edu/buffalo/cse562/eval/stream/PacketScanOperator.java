package edu.buffalo.cse562.eval.stream;

import edu.buffalo.cse562.Schema;
import edu.buffalo.cse562.SqlException;
import edu.buffalo.cse562.data.DataDecoder;
import edu.buffalo.cse562.data.Datum;
import edu.buffalo.cse562.eval.Operator;

/**
 * PacketScanOperator is the abstract class for reading in data from some
 * resource that is transferred in "packets", that is, discrete chunks of text
 * data that can be parsed in to Datum tuples.
 */
public abstract class PacketScanOperator extends Operator {

	/** DataDecoder for decoding a packet into a Datum tuple */
	DataDecoder decoder;

	/** Table schema for determining the format of the underlying data */
	Schema.Table schema;

	/**
	 * Creates an operator around a specific table schema. The source of the
	 * packet data is determine by the subclass.
	 */
	public PacketScanOperator(Schema.Table schema, DataDecoder decoder) {
		this.schema = schema;
		this.decoder = decoder;
	}

	/** Restarts reading from the beginning of the underlying resource. */
	@Override
	public abstract void reset() throws SqlException;

	/**
	 * Returns the next data packet read from an underlying resource. As there
	 * can be different packet sources, this is left to be defined by the
	 * subclass.
	 */
	public abstract String readPacket() throws SqlException;

	/**
	 * Gets whether the underlying resource has provided all of its data and
	 * there are no more rows to return.
	 */
	@Override
	public abstract boolean done() throws SqlException;

	/** Converts the next data packet into a tuple by using DataDecoder. */
	@Override
	public Datum[] read() throws SqlException {
		String packet = readPacket();
		if (packet == null)
			return null;
		String[] fields = this.decoder.split(packet);
		// Fields are matched to columns by position, so the packet must hold at least as many
		// fields as the schema has columns.
		Datum[] row = new Datum[this.schema.size()];
		int i = 0;
		for (Schema.Column s : this.schema) {
			switch (s.type) {
			case INT:
				row[i] = new Datum.Int(Integer.parseInt(fields[i]));
				break;
			case FLOAT:
				row[i] = new Datum.Flt(Float.parseFloat(fields[i]));
				break;
			case STRING:
				row[i] = new Datum.Str(fields[i]);
				break;
			case BOOL:
				// TODO : Handle different boolean types
				String fld = fields[i].toUpperCase();
				// Case is ignored and any value other than TRUE or YES becomes false.
				row[i] = new Datum.Bool(fld.equals("TRUE") || fld.equals("YES"));
				break;
			case DATE:
				// TODO : Handle different date types
				String[] ymd = fields[i].split("-");
				// Dates are read as year-month-day split on hyphens; a field without two hyphens
				// fails with an index error.
				row[i] = new Datum.Date(Integer.parseInt(ymd[0]),
						Integer.parseInt(ymd[1]), Integer.parseInt(ymd[2]));
				break;
			default:
				// Column types not listed above cannot be parsed and stop the read.
				throw new SqlException("Unable to parse type : " + s.type);
			}
			i++;
		}
		return row;
	}
}
