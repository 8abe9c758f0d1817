package edu.buffalo.cse562.eval.stream;

import edu.buffalo.cse562.Schema;
import edu.buffalo.cse562.SqlException;
import edu.buffalo.cse562.data.DataDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * FileScanOperator is used as the base class for source operators that get
 * their information from files on disk.
 * 
 */
public class FileScanOperator extends StreamLineScanOperator {

	/** Source file to scan data from */
	protected final File file;

	/**
	 * Creates a new FileScanOperator with the specified schema, decoder and
	 * source file.
	 * 
	 * @param schema
	 *            Schema of the tuples contained in the file.
	 * @param decoder
	 *            Decoder to parse string data into Datum objects.
	 * @param file
	 *            Source file for reading data.
	 */
	public FileScanOperator(Schema.Table schema, DataDecoder decoder, File file)
			throws SqlException {
		super(schema, decoder);
		this.file = file;
	}

	@Override
	public InputStream freshStream() throws SqlException {
		try {
			// Every call opens a new stream at the start of the file; the caller closes the
			// previous one.
			return new FileInputStream(file.getAbsolutePath());
		} catch (IOException e) {
			// Only the exception text is kept; the cause is not attached.
			throw new SqlException(e.toString());
		}
	}

}
