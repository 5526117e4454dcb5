/*
 * Turns maps, iterables and scalars into JSON text, and parses JSON text back into one top-level
 * object. Writing is a static recursion over each value's runtime type. Parsing creates one
 * instance per call, holding the source text and a single cursor, pos, which every read method
 * advances. readValue dispatches on the next character to readObject, readArray, readString, a
 * literal or readNumber, and those call readValue again for nested values. Each read leaves pos
 * just past what it consumed, and readValue also skips trailing whitespace, so callers can test
 * for ',' or a closing bracket directly at pos.
 */
package com.quatevo.nekorelay.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Minimal JSON writer and parser for the control protocol, the relay API and
 * the Discord payload, so the core runs with plain {@code java} and no library.
 *
 * <p>Integers are kept exact as {@link Long} (a {@code conn_id} may exceed
 * 2^53); other numbers become {@link Double}. Objects parse to a
 * {@link LinkedHashMap}, arrays to a {@link List}. Malformed text throws
 * {@link IllegalArgumentException}.
 */
public final class Json {

    private final String src;
    /**
     * Index of the next unread character in src; error messages report it, so a failure points at
     * where reading stopped.
     */
    private int pos;

    private Json(String src) {
        this.src = src;
    }

    /** Writes {@code map} as a JSON object, leaving out entries whose value is null. */
    public static String write(Map<String, Object> map) {
        StringBuilder sb = new StringBuilder();
        writeValue(sb, map);
        return sb.toString();
    }

    /** Parses one JSON object; whitespace is allowed around every token. */
    public static Map<String, Object> parseObject(String json) {
        Json p = new Json(json);
        p.skipWhitespace();
        Map<String, Object> result = p.readObject();
        p.skipWhitespace();
        // A valid object followed by anything but whitespace is rejected; for example {"a":1}x
        // leaves pos at 7 of 8 characters and fails here.
        if (p.pos != json.length()) {
            throw p.error("trailing characters");
        }
        return result;
    }

    private static void writeValue(StringBuilder sb, Object value) {
        if (value instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                // Null-valued entries are dropped entirely, so a key mapped to null reads back as
                // absent; null items inside an iterable still go out as the literal null through
                // the branch below.
                if (e.getValue() == null) {
                    continue;
                }
                if (!first) {
                    sb.append(',');
                }
                first = false;
                // Keys of any type are written as their String.valueOf text, so a non-string key
                // reads back as a string.
                writeString(sb, String.valueOf(e.getKey()));
                sb.append(':');
                writeValue(sb, e.getValue());
            }
            sb.append('}');
        } else if (value instanceof Iterable) {
            sb.append('[');
            boolean first = true;
            for (Object item : (Iterable<?>) value) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                writeValue(sb, item);
            }
            sb.append(']');
        } else if (value == null || value instanceof Number || value instanceof Boolean) {
            // Numbers and booleans are written unquoted in their toString form; a Long keeps all
            // its digits, which readNumber turns back into a Long.
            sb.append(value);
        } else {
            // Any other object, strings included, is written as the quoted text of its toString.
            writeString(sb, value.toString());
        }
    }

    private static void writeString(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c == '\n') {
                sb.append("\\n");
            } else if (c == '\r') {
                sb.append("\\r");
            } else if (c == '\t') {
                sb.append("\\t");
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        sb.append('"');
    }

    private Object readValue() {
        skipWhitespace();
        // peek throws unexpected end when the input stops where a value is required.
        char c = peek();
        Object value;
        if (c == '{') {
            value = readObject();
        } else if (c == '[') {
            value = readArray();
        } else if (c == '"') {
            value = readString();
        } else if (src.startsWith("true", pos)) {
            pos += 4;
            value = Boolean.TRUE;
        } else if (src.startsWith("false", pos)) {
            pos += 5;
            value = Boolean.FALSE;
        } else if (src.startsWith("null", pos)) {
            pos += 4;
            value = null;
        } else {
            // readNumber also rejects stray tokens: for {"a":} the '}' is not a number character,
            // so the scanned text is empty and parsing it fails as bad value ''.
            value = readNumber();
        }
        skipWhitespace();
        return value;
    }

    private Map<String, Object> readObject() {
        expect('{');
        Map<String, Object> map = new LinkedHashMap<>();
        skipWhitespace();
        // An empty object is handled before the loop, because the loop requires a key after every
        // '{' or ','; a trailing comma, as in {"a":1,}, therefore fails in readString.
        if (peek() == '}') {
            pos++;
            return map;
        }
        do {
            skipWhitespace();
            String key = readString();
            skipWhitespace();
            expect(':');
            // A repeated key overwrites the earlier value but keeps its first position, since
            // LinkedHashMap keeps insertion order on re-put.
            map.put(key, readValue());
        } while (next(','));
        expect('}');
        return map;
    }

    private List<Object> readArray() {
        expect('[');
        List<Object> list = new ArrayList<>();
        skipWhitespace();
        if (peek() == ']') {
            pos++;
            return list;
        }
        do {
            list.add(readValue());
        } while (next(','));
        expect(']');
        return list;
    }

    private String readString() {
        expect('"');
        StringBuilder sb = new StringBuilder();
        while (true) {
            // take throws on end of input, so an unterminated string fails as unexpected end
            // instead of looping.
            char c = take();
            if (c == '"') {
                return sb.toString();
            }
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            char e = take();
            switch (e) {
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'u':
                    if (pos + 4 > src.length()) {
                        throw error("bad \\u escape");
                    }
                    try {
                        sb.append((char) Integer.parseInt(src.substring(pos, pos + 4), 16));
                    } catch (NumberFormatException ex) {
                        throw error("bad \\u escape");
                    }
                    pos += 4;
                    break;
                case '"': case '\\': case '/': sb.append(e); break;
                default: throw error("bad escape");
            }
        }
    }

    private Number readNumber() {
        int start = pos;
        // The scan takes the longest run of number characters without checking their order; the
        // parse below decides whether the run is valid.
        while (pos < src.length() && "+-0123456789.eE".indexOf(src.charAt(pos)) >= 0) {
            pos++;
        }
        String text = src.substring(start, pos);
        try {
            // Integers stay exact as Long; only fractions and exponents go through double.
            if (text.matches("-?\\d+")) {
                // An integer that overflows, such as 9223372036854775808, makes parseLong throw
                // and is reported as a bad value rather than being read as a double.
                return Long.parseLong(text);
            }
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            throw error("bad value '" + text + "'");
        }
    }

    private void skipWhitespace() {
        while (pos < src.length() && Character.isWhitespace(src.charAt(pos))) {
            pos++;
        }
    }

    /**
     * Consumes c only when it is the very next character; it does not skip whitespace first.
     */
    private boolean next(char c) {
        if (pos < src.length() && src.charAt(pos) == c) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(char c) {
        if (!next(c)) {
            throw error("expected '" + c + "'");
        }
    }

    private char peek() {
        if (pos >= src.length()) {
            throw error("unexpected end");
        }
        return src.charAt(pos);
    }

    private char take() {
        char c = peek();
        pos++;
        return c;
    }

    private IllegalArgumentException error(String what) {
        return new IllegalArgumentException("malformed JSON at " + pos + ": " + what);
    }
}
