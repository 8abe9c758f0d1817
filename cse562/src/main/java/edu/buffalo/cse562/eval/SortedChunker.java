/*
 * Reads sorted input one group at a time. buildChunk peeks at each row, evaluates the expression
 * on it and collects rows into the current chunk until the value changes, which leaves the first
 * row of the next group in the one-row buffer. Callers then walk the chunk with stepChunk and
 * currRow, and resetChunk rewinds the walk so the same group can be replayed.
 */
package edu.buffalo.cse562.eval;

import edu.buffalo.cse562.Schema;
import edu.buffalo.cse562.SqlException;
import edu.buffalo.cse562.data.Datum;

import java.util.ArrayList;

import net.sf.jsqlparser.expression.Expression;

/** Splits a sorted input into chunks of consecutive rows sharing the same value of an expression */
public class SortedChunker
{
	Operator input;
	public final Schema.Table sch;
	Expression expr;
	
	Datum[] buffer = null;
	ArrayList<Datum[]> chunk = null;
	int step = 0;
	Datum currVal;
	
	public SortedChunker(Operator input, Schema.Table sch, Expression expr)
	{
		this.input = input;
		this.sch = sch;
		this.expr = expr;
	}
	
	public boolean sourceDone() throws SqlException
	{
		// A buffered row still counts as pending input, so the source is finished only when the
		// buffer is empty and the input is done.
		return buffer == null && input.done();
	}
	
	protected void buffer() throws SqlException
	{
		if(buffer == null)
			buffer = input.read();
	}
	
	protected Datum[] sourcePeek() throws SqlException
	{
		buffer();
		return buffer;
	}
	
	protected Datum[] sourceRead() throws SqlException
	{
		buffer();
		Datum[] ret = buffer;
		buffer = null;
		return ret;
	}
	
	public void buildChunk() throws SqlException
	{
		currVal = null;
		step = 0;
		chunk = new ArrayList<Datum[]>();
		
		while(!sourceDone()){
			Datum cmp = sch.evaluator(sourcePeek()).eval(expr);
			
			// Example: values 1, 1, 2 give a chunk of the two 1-rows, and the 2-row stays buffered
			// for the next call.
			if(currVal == null) currVal = cmp;
			else if(!currVal.equals(cmp)){ 
				return;
			}
			
			chunk.add(buffer);
			buffer=null;
		}
	}
	
	public boolean chunkDone()
	{
		return chunk == null || step >= chunk.size();
	}
	
	public Datum[] stepChunk()
	{
		if(!chunkDone()) {
			step++;
			return chunk.get(step-1);
		}
		else return null;
	}
	
	public Datum[] currRow()
	{
		// Returns the row most recently handed out by stepChunk, so stepChunk must have been
		// called first.
		return chunk.get(step-1);
	}
	
	public void reset() throws SqlException
	{
		input.reset();
		buffer = null;
		currVal = null;
		chunk = null;
	}
	
	public void fullReset() throws SqlException
	{
		input.fullReset();
		buffer = null;
		currVal = null;
		chunk = null;
	}
	
	public void resetChunk(){
		step = 0;
	}
	
	public Schema.Table getSch(){
		return sch;
	}
	
	public Datum currVal(){
		return currVal;
	}
}
