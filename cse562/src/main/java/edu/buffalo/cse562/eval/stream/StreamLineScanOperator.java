package edu.buffalo.cse562.eval.stream;

import edu.buffalo.cse562.Schema;
import edu.buffalo.cse562.SqlException;
import edu.buffalo.cse562.data.DataDecoder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public abstract class StreamLineScanOperator extends PacketScanOperator {

    BufferedReader source = null;
    String nextLine = null;

    /**
     * freshStream() returns a fresh new stream, for resetting the data
     */
    public abstract InputStream freshStream() throws SqlException;

    public StreamLineScanOperator(Schema.Table schema, DataDecoder decoder)
	    throws SqlException {
	super(schema, decoder);
    }

    @Override
    public void reset() throws SqlException {
	if (this.source != null)
	    try {
		source.close();
	    } catch (IOException e) {
		throw new SqlException(e.toString());
	    }
	// The old reader is closed first so that each reset leaves only one open stream.
	this.source = new BufferedReader(new InputStreamReader(freshStream()));
	// A line buffered by done belongs to the old stream and must be dropped.
	this.nextLine = null;
    }

    @Override
    public void fullReset() throws SqlException {
	reset();
    }

    @Override
    public String readPacket() throws SqlException {
	// The stream is opened lazily on the first read, so building the operator does not open the
	// file.
	if (source == null)
	    reset();
	// A line already read ahead by done is returned before reading further.
	if (nextLine != null) {
	    String tmp = nextLine;
	    nextLine = null;
	    return tmp;
	}
	try {
	    return source.readLine();
	} catch (IOException e) {
	    throw new SqlException(e.toString());
	}
    }

    @Override
    public boolean done() throws SqlException {
	if (nextLine != null)
	    return false;
	// done reads ahead one line and keeps it for the next readPacket, so calling done
	// repeatedly never skips rows. A read error is thrown to the caller.
	nextLine = readPacket();
	return nextLine == null;
    }
}
