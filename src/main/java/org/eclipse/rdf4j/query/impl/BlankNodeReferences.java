package org.eclipse.rdf4j.query.impl;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;

/**
 * Converts blank-node IDs to and from angle-bracketed reference tokens carrying a {@code "_:"} prefix.
 */
@InternalUseOnly
public final class BlankNodeReferences {

	private BlankNodeReferences() {
	}

	/**
	 * Decodes the content of an angle-bracketed token, interpreting 4- and 8-digit Unicode escapes. Either uppercase or
	 * lowercase hexadecimal digits are accepted. Do not use this as a general IRI validator.
	 */
	public static String decodeIRIRef(String token) {
		if (token.length() < 2 || token.charAt(0) != '<' || token.charAt(token.length() - 1) != '>') {
			throw new IllegalArgumentException("Expected an angle-bracketed resource operand");
		}
		StringBuilder decoded = new StringBuilder(token.length() - 2);
		// Scans only the content between the brackets.
		for (int i = 1; i < token.length() - 1;) {
			char c = token.charAt(i++);
			int cp;
			if (c == '\\') {
				// A backslash immediately before the closing '>' cannot start an escape.
				if (i >= token.length() - 1) {
					throw new IllegalArgumentException("Incomplete Unicode escape in resource operand");
				}
				char kind = token.charAt(i++);
				int digits = kind == 'u' ? 4 : kind == 'U' ? 8 : 0;
				// All hex digits must lie before the closing '>'.
				if (digits == 0 || i + digits > token.length() - 1) {
					throw new IllegalArgumentException("Invalid Unicode escape in resource operand");
				}
				long value = 0;
				for (int end = i + digits; i < end; i++) {
					int digit = Character.digit(token.charAt(i), 16);
					if (digit < 0) {
						throw new IllegalArgumentException("Invalid Unicode escape in resource operand");
					}
					value = value << 4 | digit;
				}
				// Eight digits can exceed the Unicode range, for example \UFFFFFFFF.
				if (value > Character.MAX_CODE_POINT) {
					throw new IllegalArgumentException("Invalid Unicode scalar in resource operand");
				}
				cp = (int) value;
			} else if (c <= 0x20 || "<>\"{}|^`".indexOf(c) >= 0) {
				throw new IllegalArgumentException("Unescaped delimiter in resource operand");
			} else if (Character.isHighSurrogate(c) && i < token.length() - 1
					&& Character.isLowSurrogate(token.charAt(i))) {
				cp = Character.toCodePoint(c, token.charAt(i++));
			} else {
				cp = c;
			}
			if (cp >= Character.MIN_SURROGATE && cp <= Character.MAX_SURROGATE) {
				throw new IllegalArgumentException("Invalid Unicode surrogate in resource operand");
			}
			decoded.appendCodePoint(cp);
		}
		return decoded.toString();
	}

	public static String toReference(String id) {
		return toIRIRef("_:" + id);
	}

	/** Serializes a value as an angle-bracketed token, escaping control characters, spaces and delimiters. */
	public static String toIRIRef(String value) {
		StringBuilder result = new StringBuilder(value.length() + 2).append('<');
		for (int offset = 0; offset < value.length();) {
			int cp = value.codePointAt(offset);
			offset += Character.charCount(cp);
			if (cp >= Character.MIN_SURROGATE && cp <= Character.MAX_SURROGATE) {
				throw new IllegalArgumentException("Resource operand contains an invalid Unicode surrogate");
			}
			if (cp <= 0x20 || "<>\"{}|^`\\".indexOf(cp) >= 0) {
				result.append(cp <= Character.MAX_VALUE ? String.format("\\u%04X", cp) : String.format("\\U%08X", cp));
			} else {
				result.appendCodePoint(cp);
			}
		}
		return result.append('>').toString();
	}
}
