/*
 * Supplies the inherited line scanner with its input by opening the given file.
 */
package edu.buffalo.cse562.checkpoint1.eval;

import edu.buffalo.cse562.data.DataDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.List;

import net.sf.jsqlparser.statement.create.table.ColDataType;

/**
 * Create a file scan
 */
public class FileScanTupleIterator extends StreamLineScanTupleIterator {
	final protected File file;

	public FileScanTupleIterator(List<ColDataType> schema, DataDecoder decoder,
			File file) throws SQLException {
		super(schema, decoder);
		this.file = file;
	}

	/**
	 * Each call opens a new stream at the file's start and leaves closing it to the caller; a
	 * failure such as a missing file is rethrown as SQLException.
	 */
	public InputStream freshStream() throws SQLException {
		try {
			return new FileInputStream(file.getAbsolutePath());
		} catch (IOException e) {
			throw new SQLException(e.toString(), e);
		}
	}
}
