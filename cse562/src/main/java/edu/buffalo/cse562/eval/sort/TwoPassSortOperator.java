package edu.buffalo.cse562.eval.sort;

import edu.buffalo.cse562.Schema;
import edu.buffalo.cse562.SqlException;
import edu.buffalo.cse562.data.DataDecoder;
import edu.buffalo.cse562.data.Datum;
import edu.buffalo.cse562.eval.Operator;
import edu.buffalo.cse562.eval.stream.FileScanOperator;
import edu.buffalo.cse562.plan.SortNode;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.PriorityQueue;

/**
 * SortOperator that implements a two pass merge sort. As with SortOperator, the
 * implementation of SortableRow defines which columns to compare and how to
 * compare them. This class only coordinates the sort.
 * 
 * First it loads and sorts groups of MAX_ROWS_IN_MEMORY by the SortableRow's
 * compareTo methods, and writes them to temporary files. Then each file is
 * buffered until exhausted. The files are kept ordered as a prority queue to
 * make sorting easier.
 * 
 */
public class TwoPassSortOperator extends SortOperator {

	/**
	 * Change as necessary to reduce memory usage. Some combination of this
	 * value and MAX_TEMPFILES should be produced to optimize I/O: Larger
	 * MAX_ROWS_IN_MEMORY -> Fewer files -> Fewer possible passes -> More rows
	 * in buffers
	 */
	static final int MAX_ROWS_IN_MEMORY = 100000;

	/**
	 * Change as necessary to reduce the file handles allocated at once. More
	 * temporary files each with fewer in-memory buffers vs. Fewer temporary
	 * files each with more in-memory buffers.
	 */
	static final int MAX_TEMPFILES = 50;

	/** Parses data out of temporary files */
	static final DataDecoder TMPFILE_DECODER = new DataDecoder.CSV("\\|");

	/** In-order list of temporary files to read */
	PriorityQueue<TempFile> tempFiles;

	/** Directory scratch space is kept */
	File scratchDir;

	/* Sequence index of the temporary file we're making */
	int index = 0;

	protected class TempFile implements Comparable<TempFile> {
		SortableRow curr;
		FileScanOperator src;
		File f;
		SqlException error;

		public TempFile(File f) throws SqlException {
			this.f = f;
			this.src = null;
			// Lazy load the file
		}

		public void reset() throws SqlException {
			if (this.src != null)
				this.src.reset();
			// A row buffered from the old pass would come out again before the first row.
			this.curr = null;
		}

		public void buffer() throws SqlException {
			if (this.src == null)
				this.src = new FileScanOperator(insch, TMPFILE_DECODER, this.f);
			if (this.curr == null)
				try {
					Datum[] tmp = this.src.read();
					if (tmp == null) {
						this.curr = null;
					} else {
						this.curr = TwoPassSortOperator.this.makeSortableRow(tmp);
					}
				} catch (Exception e) {
					throw new SqlException("Unable to buffer presorted data.", e);
				}
		}

		public boolean hasNext() throws SqlException {
			buffer();
			return this.curr != null;
		}

		public Datum[] getNext() throws SqlException {
			buffer();
			Datum[] tmp = this.curr == null ? null : this.curr.data;
			this.curr = null;
			return tmp;
		}

		// Hack to get around the fact that compareTo can't throw a
		// SqlException: it is stored there and "thrown" here later.
		public void getError() throws SqlException {
			SqlException ret = this.error;
			this.error = null;
			if (ret != null)
				throw ret;
		}

		public SortableRow peek() throws SqlException {
			buffer();
			return this.curr;
		}

		@Override
		public int compareTo(TempFile cmp) {
			// Exhausted files sort after files that still have rows, so the queue head is
			// exhausted only when every file is.
			try {
				if (!hasNext())
					return cmp.hasNext() ? 1 : 0;
				if (!cmp.hasNext())
					return -1;
				return peek().compareTo(cmp.peek());
			} catch (SqlException e) {
				// compareTo cannot throw a checked exception, so the error is kept here and a
				// NullPointerException is raised to escape the queue operation; callers catch it
				// and rethrow the stored error through getError.
				this.error = e;
				Object o = null;
				o.toString();
				return 0;
			}
		}
	}

	public TwoPassSortOperator(Operator source, List<SortNode.Ordering> sorts,
			Schema.Table insch, File scratchDir) {
		super(source, sorts, insch);
		this.scratchDir = scratchDir;
	}

	protected File nextTempFile() {
		this.index++;
		// Names combine this operator's toString and a rising counter, so each temp file of one
		// sort gets a distinct name.
		return new File(this.scratchDir, toString() + "__" + this.index + ".tmp");
	}

	/**
	 * Writes a row of data to the specified writer as a flat pipe-delimited list
	 * string.
	 */
	protected void writeRow(Writer out, Datum[] row) throws IOException {
		boolean sep = false;
		for (Datum d : row) {
			if (sep)
				out.write('|');
			sep = true;
			out.write(d.toString());
		}
	}

	protected void sortError(Collection<TempFile> t) throws SqlException {
		for (TempFile f : t)
			f.getError();
	}

	/**
	 * Splits the temporary files into groups of up to MAX_TEMPFILES and merges
	 * the files in each group into a larger, sorted file. Repeats the process
	 * until no more than MAX_TEMPFILES files remain and returns the remaining
	 * temporary files ready for reading back in.
	 */
	protected PriorityQueue<TempFile> mergeTempFiles(
			ArrayList<TempFile> tempFileList) throws SqlException {
		try {
			// Each round merges groups of up to MAX_TEMPFILES files into one file, e.g. 120 files
			// become 3 (50, 50, 20), which is few enough to stop.
			while (tempFileList.size() > MAX_TEMPFILES) {
				ArrayList<TempFile> mergees = tempFileList;
				tempFileList = new ArrayList<TempFile>();
				int idx = 0;
				while (idx < mergees.size()) {
					try { // Only used to catch sneaky sqlexceptions
						PriorityQueue<TempFile> current = new PriorityQueue<TempFile>(
								mergees.subList(
										idx,
										Math.min(mergees.size(), idx
												+ MAX_TEMPFILES)));

						File tempFile = nextTempFile();
						FileWriter out = new FileWriter(tempFile);
						int i = 0;
						boolean sep = false;

						while (true) {
							if (i % MAX_ROWS_IN_MEMORY == 0)
								out.flush();
							i++;
							// The queue orders exhausted files last, so an empty head means the
							// whole group is drained.
							if (!current.peek().hasNext())
								break;

							if (sep)
								out.write('\n');
							sep = true;
							writeRow(out, stepTempFile(current));
						}
						out.close();
						tempFileList.add(new TempFile(tempFile));
						idx += MAX_TEMPFILES;
					} catch (NullPointerException e) {
						sortError(mergees);
						throw e;
					}
				}
			}

			try {
				return new PriorityQueue<TempFile>(tempFileList);
			} catch (NullPointerException e) {
				sortError(tempFileList);
				throw e;
			}
		} catch (IOException e) {
			throw new SqlException("Error merging sort buffers", e);
		}
	}

	/**
	 * Pops a TempFile from the queue, advances it, adds it back, and returns
	 * its current row.
	 */
	protected Datum[] stepTempFile(PriorityQueue<TempFile> q)
			throws SqlException {
		// The file must leave the queue and come back after advancing, because the priority queue
		// only reorders an element when it is inserted.
		TempFile next = q.remove();
		Datum[] ret = next.getNext();
		q.add(next);
		return ret;
	}

	/**
	 * Writes the ArrayList of rows (should be fully fully sorted according to
	 * compareTo()) to newly created temporary file (using nextTempFile()) and
	 * returns that temporary file.
	 * 
	 * The temporary file is in the scratch directory. It is a pipe-delimited
	 * file. One line per data row.
	 */
	protected TempFile createElemsFile(ArrayList<SortableRow> buffer)
			throws SqlException {
		try {
			File tempFile = nextTempFile();
			FileWriter out = new FileWriter(tempFile);
			boolean sep = false;
			for (SortableRow row : buffer) {
				if (sep)
					out.write('\n');
				sep = true;
				writeRow(out, row.data);
			}
			out.close();
			return new TempFile(tempFile);
		} catch (IOException e) {
			throw new SqlException("Error building sort buffers", e);
		}
	}

	/**
	 * Buffer in one MAX_ROWS_IN_MEMORY chunk and create a temporary file. Add a
	 * reference to the temporary file to tempFileList.
	 */
	protected void buildOneBuffer(ArrayList<TempFile> tempFileList)
			throws SqlException {
		ArrayList<SortableRow> buffer = new ArrayList<SortableRow>();
		// Each run holds at most MAX_ROWS_IN_MEMORY rows, e.g. 250000 input rows give three runs
		// of 100000, 100000 and 50000.
		while (!source.done() && buffer.size() < MAX_ROWS_IN_MEMORY) {
			Datum[] row = source.read();
			buffer.add(makeSortableRow(row));
		}
		Collections.sort(buffer);
		tempFileList.add(createElemsFile(buffer));
	}

	/** Populates tempFiles with a merged set of input sort files. */
	@Override
	protected void buildElems() throws SqlException {
		// Runs are built and merged once; reset only rewinds the remaining files and fullReset
		// drops them to force a rebuild.
		if (this.tempFiles == null) {
			ArrayList<TempFile> tempFileList = new ArrayList<TempFile>();
			while (!source.done()) {
				buildOneBuffer(tempFileList);
			}
			tempFiles = mergeTempFiles(tempFileList);
		}
	}

	@Override
	public void reset() throws SqlException {
		// Rewinding each file's scanner restarts the final merge from the first row of every run;
		// the queue is then rebuilt, since its order was kept for the rows of the old pass.
		if (this.tempFiles != null) {
			for (TempFile t : this.tempFiles)
				t.reset();
			this.tempFiles = new PriorityQueue<TempFile>(new ArrayList<TempFile>(this.tempFiles));
		}
	}

	@Override
	public void fullReset() throws SqlException {
		this.tempFiles = null;
		this.source.fullReset();
	}

	@Override
	public Datum[] read() throws SqlException {
		buildElems();
		if (this.tempFiles.size() < 1)
			return null;
		return stepTempFile(this.tempFiles);
	}

	@Override
	public boolean done() throws SqlException {
		buildElems();
		if (this.tempFiles.size() < 1)
			return true;
		// The queue head has rows whenever any file does, so its state gives the state of the
		// whole merge.
		return !this.tempFiles.peek().hasNext();
	}
}
