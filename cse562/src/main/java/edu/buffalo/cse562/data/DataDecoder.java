/*
 * Splits a text line into field strings; CSV uses a regular expression, by default a comma plus
 * any spaces.
 */
package edu.buffalo.cse562.data;

public abstract class DataDecoder {
	public abstract String[] split(String s);
	
	public static class CSV extends DataDecoder {

		String split;

		public CSV() {
			this(", *");
		}

		public CSV(String split) {
			this.split = split;
		}

		public String[] split(String target) {
			return target.split(split);
		}
	}
}
