package edu.buffalo.cse562.util;

import java.util.HashSet;
import java.util.Set;

public class SetUtils {
	/** The elements in both sets, as a new set; neither argument changes. */
	public static <T> Set<T> intersect(Set<T> a, Set<T> b) {
		// Copying a first is what keeps retainAll from changing the caller's set.
		Set<T> ret = new HashSet<T>(a);
		ret.retainAll(b);
		return ret;
	}
}
