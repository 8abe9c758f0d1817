/*
 * Checks Datum's equality and order across types, comparison and hashing of whole rows, the
 * serializer round trip, and how index keys with an open bound sort against full keys.
 */
package edu.buffalo.cse562;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import edu.buffalo.cse562.data.Datum;
import edu.buffalo.cse562.data.DatumSerializer;
import edu.buffalo.cse562.index.IndexDefinition;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import jdbm.SerializerInput;
import jdbm.SerializerOutput;

import org.junit.Test;

public class DatumTest {
	@Test
	public void numbersCompareAndEqualByValueAcrossIntAndFloat() {
		assertEquals(new Datum.Int(1), new Datum.Flt(1.0));
		assertEquals(new Datum.Int(1).hashCode(), new Datum.Flt(1.0).hashCode());
		// Int and Flt compare by numeric value, so 2 is below 2.5 and -1.5 is above -2.
		assertTrue(new Datum.Int(2).compareTo(new Datum.Flt(2.5)) < 0);
		assertTrue(new Datum.Flt(-1.5).compareTo(new Datum.Int(-2)) > 0);
		assertNotEquals(new Datum.Int(1), new Datum.Str("1"));
	}

	@Test
	public void datesSortInDateOrderAndOtherTypesByType() {
		assertTrue(new Datum.Date(1995, 3, 15).compareTo(new Datum.Date(1995, 12, 1)) < 0);
		assertTrue(new Datum.Date(1996, 1, 1).compareTo(new Datum.Date(1995, 12, 31)) > 0);
		// Month and day are zero-padded in the printed form.
		assertEquals("1995-03-05", new Datum.Date(1995, 3, 5).toString());
		int c = new Datum.Str("a").compareTo(new Datum.Int(1));
		// Values of different types must still order one way: the sign of Str against Int is the
		// negation of Int against Str, and neither is zero.
		assertTrue(c != 0 && Integer.signum(c) == -Integer.signum(new Datum.Int(1).compareTo(new Datum.Str("a"))));
	}

	@Test
	public void rowsCompareColumnByColumnWithNullFirstAndEqualRowsHashAlike() {
		Datum[] a = { new Datum.Int(1), new Datum.Str("x") };
		Datum[] b = { new Datum.Flt(1.0), new Datum.Str("x") };
		assertEquals(0, Datum.compareRows(a, b));
		assertEquals(Datum.hashOfRow(a), Datum.hashOfRow(b));
		// The first column decides: null sorts before Int 0, so the null in the second row's later
		// column is never reached.
		assertTrue(Datum.compareRows(new Datum[] { null, new Datum.Int(9) }, new Datum[] { new Datum.Int(0), null }) < 0);
	}

	@Test
	public void serializerRoundTripsEveryTypeAndNull() throws Exception {
		Schema.Type[] types = { Schema.Type.INT, Schema.Type.FLOAT, Schema.Type.DATE, Schema.Type.STRING,
				Schema.Type.BOOL, Schema.Type.STRING };
		// The string holds the '|' that the data files use as a separator, and the last slot is
		// null although its type is STRING, so both must survive serialization.
		Datum[] row = { new Datum.Int(-7), new Datum.Flt(2.25), new Datum.Date(1999, 12, 31), new Datum.Str("a|b"),
				new Datum.Bool(true), null };
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new DatumSerializer(types).serialize(new SerializerOutput(bytes), row);
		Datum[] back = new DatumSerializer(types).deserialize(new SerializerInput(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals(Datum.stringOfRow(row), Datum.stringOfRow(back));
		assertEquals(Schema.Type.DATE, back[2].getType());
		assertNull(back[5]);
	}

	@Test
	public void indexKeysWithOpenBoundsSortAroundTheirPrefix() {
		// The boolean marks an open bound on the missing trailing column: false sorts below every
		// key with the prefix 5, true above them.
		IndexDefinition.Key low = new IndexDefinition.Key(new Datum[] { new Datum.Int(5), null }, false);
		IndexDefinition.Key high = new IndexDefinition.Key(new Datum[] { new Datum.Int(5), null }, true);
		IndexDefinition.Key k1 = new IndexDefinition.Key(new Datum[] { new Datum.Int(5), new Datum.Int(1) });
		IndexDefinition.Key k9 = new IndexDefinition.Key(new Datum[] { new Datum.Int(5), new Datum.Int(9) });
		IndexDefinition.Key k6 = new IndexDefinition.Key(new Datum[] { new Datum.Int(6), new Datum.Int(0) });
		assertTrue(low.compareTo(k1) < 0 && k1.compareTo(low) > 0);
		assertTrue(k1.compareTo(k9) < 0 && k9.compareTo(high) < 0 && high.compareTo(k9) > 0);
		// A high bound on 5 still sorts below any key starting with 6.
		assertTrue(high.compareTo(k6) < 0);
		IndexDefinition.Key exact = new IndexDefinition.Key(new Datum[] { new Datum.Int(5) });
		assertEquals(0, exact.compareTo(new IndexDefinition.Key(new Datum[] { new Datum.Int(5) })));
		// Even with no column missing, the true flag puts a key above the equal key without it.
		assertTrue(new IndexDefinition.Key(new Datum[] { new Datum.Int(5) }, true).compareTo(exact) > 0);
	}
}
