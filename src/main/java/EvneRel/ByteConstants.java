/*
 * Holds fixed byte arrays and the md5Disabled switch, a static field read and set across the whole
 * process.
 */
package EvneRel;

/**
 * Shared byte values and switches of the stream code.
 */
final class ByteConstants {
    /** The byte that ends a session header record: a carriage return. */
    static final byte[] DEFAULT_HEADER_BYTES = {13};

    static final byte[] EMPTY_BYTES = new byte[0];

    /** When set, MD5 digests are not computed. */
    static boolean md5Disabled = false;

    private ByteConstants() {
    }
}
