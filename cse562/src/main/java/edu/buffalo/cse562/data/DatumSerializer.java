/*
 * Turns a row into bytes and back for the jdbm record store, with the column types fixed at
 * construction. deserialize must read the fields in exactly the order serialize wrote them.
 */
package edu.buffalo.cse562.data;

import edu.buffalo.cse562.Schema;
import edu.buffalo.cse562.SqlException;

import java.io.IOException;

import jdbm.Serializer;
import jdbm.SerializerInput;
import jdbm.SerializerOutput;

/**
 * Writes rows of the given column types for the record store. Each value is stored as its
 * column's type after a flag that tells NULL apart.
 */
public class DatumSerializer implements Serializer<Datum[]> {
	Schema.Type[] types;

	public DatumSerializer(Schema.Type[] types) {
		this.types = types;
	}

	public void serialize(SerializerOutput out, Datum[] row) throws IOException {
		try {
			for (int i = 0; i < types.length; i++) {
				Datum d = row[i];
				// The flag comes first for every column, and a NULL writes nothing after it.
				out.writeBoolean(d != null);
				if (d == null) continue;
				switch (types[i]) {
				case INT: out.writeInt(d.toInt()); break;
				case FLOAT: out.writeFloat(d.toFloat()); break;
				// Dates go out as their yyyymmdd int.
				case DATE: out.writeInt(d.toInt()); break;
				case BOOL: out.writeBoolean(d.toBool()); break;
				// STRING and any type not listed above are written as their text.
				default: out.writeUTF(d.toString()); break;
				}
			}
		} catch (SqlException e) {
			throw new IOException("Unable to store " + Datum.stringOfRow(row), e);
		}
	}

	public Datum[] deserialize(SerializerInput in) throws IOException {
		Datum[] row = new Datum[types.length];
		for (int i = 0; i < types.length; i++) {
			if (!in.readBoolean()) continue;
			switch (types[i]) {
			case INT: row[i] = new Datum.Int(in.readInt()); break;
			case FLOAT: row[i] = new Datum.Flt(in.readFloat()); break;
			case DATE:
				int d = in.readInt();
				// Splits the yyyymmdd int back apart: 19950315 gives year 1995, month 3, day 15.
				row[i] = new Datum.Date(d / 10000, d / 100 % 100, d % 100);
				break;
			case BOOL: row[i] = new Datum.Bool(in.readBoolean()); break;
			default: row[i] = new Datum.Str(in.readUTF()); break;
			}
		}
		return row;
	}
}
