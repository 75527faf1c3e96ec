// Stand-in for the installer's common module: joins and splits delimited strings.
package com.ibm.cic.common.core.utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.StringTokenizer;

public class Util {

	/**
	 * Writes each object with format and puts the separator between them.
	 */
	public static class Formatter {
		private final String separator;

		public Formatter() {
			this(","); //$NON-NLS-1$
		}

		public Formatter(String separator) {
			this.separator = separator;
		}

		protected String format(Object object) {
			return String.valueOf(object);
		}
	}

	public static String toString(Collection<?> objects, Formatter formatter) {
		StringBuilder sb = new StringBuilder();
		for (Object object : objects) {
			if (sb.length() > 0) {
				sb.append(formatter.separator);
			}
			sb.append(formatter.format(object));
		}
		return sb.toString();
	}

	public static String toString(Object[] objects, Formatter formatter) {
		return toString(Arrays.asList(objects), formatter);
	}

	public static String toString(Collection<?> objects, char delim) {
		return toString(objects, new Formatter(String.valueOf(delim)));
	}

	/**
	 * @return the trimmed, non-empty parts of the string in their order, without repeats
	 */
	public static Set<String> toOrderedSet(String s, char delim) {
		Set<String> set = new LinkedHashSet<String>();
		StringTokenizer tokenizer = new StringTokenizer(s, String.valueOf(delim));
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken().trim();
			if (token.length() > 0) {
				set.add(token);
			}
		}
		return set;
	}
}
