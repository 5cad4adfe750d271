package com.ixranix.util;

import java.text.Normalizer;
import java.util.Base64;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;

/**
 * Null-safe string helpers.
 */
public final class TextUtils {

	private TextUtils() {
	}

	/** True for null, "" or whitespace only. */
	public static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	/** True for null or "". */
	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/** Removes one trailing "/" or "\": "/" gives "", "/comics/" gives "/comics". */
	public static String stripTrailingSlash(String s) {
		if (s != null && (s.endsWith("/") || s.endsWith("\\"))) {
			return s.substring(0, s.length() - 1);
		}
		return s;
	}

	/** True when both are null or both are equal. */
	public static boolean equalsNullSafe(String a, String b) {
		return Objects.equals(a, b);
	}

	/** URL-safe Base64 without padding. */
	public static String base64UrlEncode(byte[] bytes) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	/**
	 * Decodes Base64 in the URL-safe or the standard alphabet, with or without padding. Malformed
	 * input gives an empty array.
	 */
	public static byte[] base64UrlDecode(String s) {
		if (s == null) {
			return new byte[0];
		}
		String normalized = s.trim().replace('+', '-').replace('/', '_');
		while (normalized.endsWith("=")) {
			normalized = normalized.substring(0, normalized.length() - 1);
		}
		try {
			return Base64.getUrlDecoder().decode(normalized);
		} catch (IllegalArgumentException e) {
			return new byte[0];
		}
	}

	/**
	 * Compares dotted version strings number by number ("1.10" is newer than "1.9"). A part that is
	 * missing counts as 0 and a non-numeric suffix of a part ("3-SNAPSHOT") is ignored. Negative
	 * when a is older than b.
	 */
	public static int compareVersions(String a, String b) {
		String[] pa = (a == null) ? new String[0] : a.trim().split("\\.");
		String[] pb = (b == null) ? new String[0] : b.trim().split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			long va = (i < pa.length) ? leadingNumber(pa[i]) : 0;
			long vb = (i < pb.length) ? leadingNumber(pb[i]) : 0;
			if (va != vb) {
				return va < vb ? -1 : 1;
			}
		}
		return 0;
	}

	private static long leadingNumber(String part) {
		int end = 0;
		while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end))) {
			end++;
		}
		return (end == 0) ? 0 : Long.parseLong(part.substring(0, end));
	}

	/** The elements' string forms separated by sep. An empty collection gives "". */
	public static String join(Collection<?> items, String sep) {
		StringBuilder sb = new StringBuilder();
		if (items != null) {
			Iterator<?> it = items.iterator();
			while (it.hasNext()) {
				sb.append(it.next());
				if (it.hasNext()) {
					sb.append(sep);
				}
			}
		}
		return sb.toString();
	}

	/** At most maxLength characters; null stays null. */
	public static String truncate(String s, int maxLength) {
		if (s == null || s.length() <= maxLength) {
			return s;
		}
		return s.substring(0, maxLength);
	}

	/** Trimmed; null stays null. */
	public static String trimNullable(String s) {
		return (s == null) ? null : s.trim();
	}

	/** "" for null. */
	public static String nullToEmpty(String s) {
		return (s == null) ? "" : s;
	}

	/**
	 * The form stored in the norm_ columns and used for the search phrase: trimmed, lower case,
	 * accents removed ("  Élan " gives "elan"). Null stays null.
	 */
	public static String normalizeForSearch(String s) {
		if (s == null) {
			return null;
		}
		String decomposed = Normalizer.normalize(s.trim(), Normalizer.Form.NFD);
		return decomposed.replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
	}

	/**
	 * At most maxLength characters, the middle replaced by "..." when it is too long.
	 */
	public static String abbreviateMiddle(String s, int maxLength) {
		String middle = "...";
		if (s == null || s.length() <= maxLength || maxLength < middle.length() + 2) {
			return (s == null || s.length() <= maxLength) ? s : s.substring(0, Math.max(0, maxLength));
		}
		int kept = maxLength - middle.length();
		int head = (kept + 1) / 2;
		int tail = kept / 2;
		return s.substring(0, head) + middle + s.substring(s.length() - tail);
	}
}
