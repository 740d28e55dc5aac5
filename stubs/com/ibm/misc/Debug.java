/*
 * Stand-in for the maker's trace facility, com.ibm.misc.Debug, which can't be had.
 * getInstance answers a Debug only for a component named in the system property
 * java.security.debug (a comma-separated list, or "all"); otherwise null, and tracing is off.
 */
package com.ibm.misc;

import java.io.PrintStream;
import java.util.Arrays;

public class Debug {
	private static final PrintStream out = System.err;

	private final String name;

	private Debug(String name) {
		this.name = name;
	}

	public static Debug getInstance(String name) {
		String asked = System.getProperty("java.security.debug");
		if (asked == null)
			return null;
		for (String s : asked.split("[,\\s]+"))
			if (s.equalsIgnoreCase("all") || s.equalsIgnoreCase(name) && !name.isEmpty())
				return new Debug(name);
		return null;
	}

	private void print(long type, String className, String method, String what, Object... args) {
		StringBuilder sb = new StringBuilder(name).append(": ").append(className).append('.').append(method)
				.append(' ').append(what);
		for (Object arg : args)
			sb.append(' ').append(arg instanceof Object[] ? Arrays.deepToString((Object[]) arg) : arg);
		out.println(sb);
	}

	public void entry(long type, String className, String method) {
		print(type, className, method, "entry");
	}

	public void entry(long type, String className, String method, Object arg) {
		print(type, className, method, "entry", arg);
	}

	public void entry(long type, String className, String method, Object arg1, Object arg2) {
		print(type, className, method, "entry", arg1, arg2);
	}

	public void exit(long type, String className, String method) {
		print(type, className, method, "exit");
	}

	public void exit(long type, String className, String method, Object result) {
		print(type, className, method, "exit", result);
	}

	public void text(long type, String className, String method, String text) {
		print(type, className, method, text);
	}

	public void exception(long type, String className, String method, Throwable t) {
		print(type, className, method, "exception", t);
	}
}
