package com.quatevo.nekorelay.core;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Length-prefixed JSON control-message framing.
 *
 * <p>{@code [u32 BE length][JSON payload]}. The raw data path is never touched
 * by this class - once a connection is spliced it carries only opaque bytes.
 */
public final class Framing {

    /** Largest accepted control-message payload (64 KiB). */
    public static final int MAX_MSG_LEN = 64 * 1024;

    private Framing() {}

    /** Writes one framed message. Throws if {@code body} exceeds {@link #MAX_MSG_LEN}. */
    public static void writeFrame(OutputStream out, byte[] body) throws IOException {
        // Checking the size before writing keeps a frame the reader would reject from ever going
        // on the wire.
        if (body.length > MAX_MSG_LEN) {
            throw new IOException("control message too large: " + body.length);
        }
        int len = body.length;
        byte[] header = new byte[4];
        // Big-endian length, for example 300 bytes gives the header 00 00 01 2C.
        header[0] = (byte) ((len >>> 24) & 0xFF);
        header[1] = (byte) ((len >>> 16) & 0xFF);
        header[2] = (byte) ((len >>> 8) & 0xFF);
        header[3] = (byte) (len & 0xFF);
        out.write(header);
        out.write(body);
        // Flushing sends each control message at once, because the stream is buffered.
        out.flush();
    }

    /** Reads one framed message, enforcing {@link #MAX_MSG_LEN} before allocating. */
    public static byte[] readFrame(DataInputStream in) throws IOException {
        int rawLen = in.readInt();
        // The masking reads the length as unsigned, so a header of FF FF FF FF becomes 4294967295
        // and is rejected, not read as -1.
        long len = rawLen & 0xFFFFFFFFL;
        if (len > MAX_MSG_LEN) {
            throw new IOException("control message too large: " + len);
        }
        // The allocation comes after the limit check, so a hostile length can never request more
        // than 64 KiB.
        byte[] body = new byte[(int) len];
        in.readFully(body);
        return body;
    }
}
