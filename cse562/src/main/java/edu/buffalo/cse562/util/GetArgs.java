package edu.buffalo.cse562.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Walks the command line: nextArg hands out the options (arguments that start with '-'), next the
 * value that follows an option, and every other argument is kept as a file, in order.
 */
public class GetArgs {
	String[] args;
	int pos = 0;
	List<String> files = new ArrayList<String>();

	public GetArgs(String[] args) {
		this.args = args;
	}

	/**
	 * Arguments met while looking for the next option are kept as files, so files fills only as
	 * far as the scan has reached; null once every argument is used.
	 */
	public String nextArg() {
		while (pos < args.length) {
			String arg = args[pos++];
			if (arg.startsWith("-")) return arg;
			files.add(arg);
		}
		return null;
	}

	/**
	 * Takes the next argument whatever it starts with, so an option's value may itself begin with
	 * '-'; null past the end.
	 */
	public String next() {
		return pos < args.length ? args[pos++] : null;
	}

	public Iterable<String> getFiles() {
		return files;
	}
}
