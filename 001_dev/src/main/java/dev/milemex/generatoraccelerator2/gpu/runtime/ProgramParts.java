package dev.milemex.generatoraccelerator2.gpu.runtime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The kernels of an OpenCL C source, as index ranges.
 * <p>
 * Spans are found by brace matching rather than regex because the bodies nest.
 */
public final class ProgramParts {
	private ProgramParts() {}

	/**
	 * {@code __kernel}, an optional {@code __attribute__((...))}, {@code void} and the
	 * kernel's name followed by its opening parenthesis.
	 */
	private static final Pattern KERNEL =
			Pattern.compile("__kernel\\s+(?:__attribute__\\s*\\(\\((?:[^()]|\\([^()]*\\))*\\)\\)\\s*)?" +
					"void\\s+(\\w+)\\s*\\(");

	record Span(String name, int start, int end) {}

	/**
	 * Matches after a {@code //} on the same line are skipped; comments and literals
	 * inside the brackets are skipped while matching them.
	 */
	static List<Span> spans(String src) {
		final var out = new ArrayList<Span>();
		final Matcher m = KERNEL.matcher(src);
		// The search resumes after each kernel body, so a kernel keyword appearing inside a body
		// is never matched as a new kernel.
		for (int from = 0; from < src.length() && m.find(from); ) {
			final var start = m.start();
			// inComment only detects a line comment before the match; a match inside a block
			// comment is still taken.
			if (inComment(src, start)) {
				from = m.end();
				continue;
			}
			// m.end() - 1 is the opening parenthesis consumed by the pattern, so the parameter
			// list is skipped by bracket matching.
			final var params = skipGroup(src, m.end() - 1, '(', ')');
			final var open = src.indexOf('{', params);
			if (open < 0)
				throw new IllegalArgumentException("kernel " + m.group(1) + " has no body");
			// The span ends just past the closing brace and starts at __kernel, so only keeps
			// nothing of a removed kernel except text around it.
			final var end = skipGroup(src, open, '{', '}');
			out.add(new Span(m.group(1), start, end));
			from = end;
		}
		return out;
	}

	/**
	 * In source order.
	 */
	public static List<String> names(String src) {
		return spans(src).stream().map(Span::name).toList();
	}

	/**
	 * Keeps the kernels {@code keep} names, and everything outside kernels, in the
	 * source's own order.
	 */
	public static String only(String src, Collection<String> keep) {
		final var out = new StringBuilder(src.length());
		int at = 0;
		for (final var s : spans(src))
			if (!keep.contains(s.name())) {
				out.append(src, at, s.start());
				at = s.end();
			}
		return out.append(src, at, src.length()).toString();
	}

	/**
	 * Index just past the bracket closing {@code src}{@code [open]}.
	 */
	private static int skipGroup(String src, int open, char opening, char closing) {
		int depth = 0;
		for (int i = open, n = src.length(); i < n; i++) {
			final var c = src.charAt(i);
			if (c == '/' && i + 1 < n && src.charAt(i + 1) == '/') i = skipLine(src, i);
			else if (c == '/' && i + 1 < n && src.charAt(i + 1) == '*') {
				final var close = src.indexOf("*/", i + 2);
				// An unterminated block comment runs to the end, so the loop ends and the
				// unbalanced exception is thrown.
				i = close < 0 ? n : close + 1;
			} else if (c == '"' || c == '\'') {
				// A backslash skips the next character, so an escaped quote does not end the
				// literal.
				for (i++; i < n && src.charAt(i) != c; i += src.charAt(i) == '\\' ? 2 : 1) {}
			} else if (c == opening) depth++;
			else if (c == closing && --depth == 0) return i + 1;
		}
		throw new IllegalArgumentException("unbalanced '" + opening + "' at " + open);
	}

	private static int skipLine(String src, int i) {
		final var nl = src.indexOf('\n', i);
		return nl < 0 ? src.length() : nl;
	}

	private static boolean inComment(String src, int at) {
		final var line = src.lastIndexOf('\n', at) + 1;
		final var slash = src.indexOf("//", line);
		// True for any "//" earlier on the same line, even one inside a string literal.
		return slash >= 0 && slash < at;
	}
}
