/*
 * Parses a Markdown changelog into Version entries, in file order, and renders one chosen version
 * plus the rest as an HTML section. currentFor picks the entry for a version code, and toHtml
 * passes every parsed value through escapeHtml before writing it.
 */
package com.velnovio.browser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Changelog {
	/**
	 * Matched against trimmed lines: a space-free name, a parenthesised run of digits, a dash with
	 * whitespace on both sides, then the rest as the date, e.g. "## 1.80 (81) - text".
	 */
	private static final Pattern HEADER = Pattern.compile("^##\\s+(\\S+)\\s+\\((\\d+)\\)\\s+-\\s+(.+)$");

	private Changelog() { }

	public static final class Version {
		public final String name;
		public final int code;
		public final String date;
		public final List<String> changes;

		public Version(String name, int code, String date, List<String> changes) {
			this.name = name == null ? "" : name;
			this.code = code;
			this.date = date == null ? "" : date;
			this.changes = changes == null ? new ArrayList<String>() : changes;
		}
	}

	public static List<Version> parse(String md) {
		List<Version> out = new ArrayList<Version>();
		if (md == null) {
			return out;
		}
		// Splitting on \n alone still copes with \r\n input, because each line is trimmed before
		// matching. Lines before the first header, and lines that are neither headers nor bullets,
		// are ignored.
		String[] lines = md.split("\n");
		Version current = null;
		List<String> currentChanges = null;
		for (String line : lines) {
			String trimmed = line.trim();
			if (trimmed.isEmpty()) {
				continue;
			}
			Matcher m = HEADER.matcher(trimmed);
			if (m.matches()) {
				if (current != null) {
					out.add(new Version(current.name, current.code, current.date, currentChanges));
				}
				int code;
				try {
					// The regex allows any number of digits, so a code too large for an int throws
					// here. The previous version was already added above, and the bullets under
					// this bad header are dropped because current is cleared.
					code = Integer.parseInt(m.group(2));
				} catch (NumberFormatException nfe) {
					current = null;
					currentChanges = null;
					continue;
				}
				current = new Version(m.group(1), code, m.group(3).trim(), new ArrayList<String>());
				currentChanges = current.changes;
				continue;
			}
			// Because the line is trimmed, a bare "- " becomes "-" and is skipped, as is a bullet
			// whose text is only spaces.
			if (trimmed.startsWith("- ") && current != null && currentChanges != null) {
				String change = trimmed.substring(2).trim();
				if (!change.isEmpty()) {
					currentChanges.add(change);
				}
			}
		}
		if (current != null) {
			out.add(new Version(current.name, current.code, current.date, currentChanges));
		}
		return out;
	}

	public static Version currentFor(int versionCode, List<Version> parsed) {
		if (parsed == null || parsed.isEmpty()) {
			return null;
		}
		for (Version v : parsed) {
			if (v.code == versionCode) {
				return v;
			}
		}
		// With no exact code match, falls back to the first entry, the top of the changelog.
		return parsed.get(0);
	}

	public static String escapeHtml(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i += 1) {
			char c = s.charAt(i);
			if (c == '&') { b.append("&amp;"); }
			else if (c == '<') { b.append("&lt;"); }
			else if (c == '>') { b.append("&gt;"); }
			else if (c == '"') { b.append("&quot;"); }
			else if (c == '\'') { b.append("&#39;"); }
			else { b.append(c); }
		}
		return b.toString();
	}

	public static String toHtml(Version current, List<Version> all) {
		if (current == null) {
			return "";
		}
		StringBuilder b = new StringBuilder();
		b.append("<section class=\"whats-new\">");
		b.append("<h2>What&rsquo;s new in ").append(escapeHtml(current.name)).append("</h2>");
		if (!current.changes.isEmpty()) {
			b.append("<ul>");
			for (String change : current.changes) {
				b.append("<li>").append(escapeHtml(change)).append("</li>");
			}
			b.append("</ul>");
		} else {
			b.append("<p>No changes listed for this version.</p>");
		}
		boolean hasEarlier = false;
		if (all != null) {
			for (Version v : all) {
				// Compares by identity, so current must be the very object taken from all, as
				// currentFor returns; an equal but separate Version would be listed again under
				// earlier versions.
				if (v != current) { hasEarlier = true; break; }
			}
		}
		if (hasEarlier) {
			b.append("<h3>Earlier versions</h3>");
			for (Version v : all) {
				if (v == current) {
					continue;
				}
				b.append("<details><summary>").append(escapeHtml(v.name));
				if (!v.date.isEmpty()) {
					b.append(" &middot; ").append(escapeHtml(v.date));
				}
				b.append("</summary>");
				if (!v.changes.isEmpty()) {
					b.append("<ul>");
					for (String c : v.changes) {
						b.append("<li>").append(escapeHtml(c)).append("</li>");
					}
					b.append("</ul>");
				}
				b.append("</details>");
			}
		}
		b.append("</section>");
		return b.toString();
	}
}
