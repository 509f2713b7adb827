/*
 * Wraps a MessageDigest picked by algorithm name. init must run before update or digest, because
 * md stays null until then. digest returns the hash and resets the digest, so the same object can
 * hash again.
 */
package EvneRel;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A message digest by algorithm name (md5, sha1, sha-224, sha-256, sha-384, sha-512).
 */
class DigestCalculator {
    private final String algorithm;
    private MessageDigest md;

    DigestCalculator(String algorithm) {
        this.algorithm = algorithm;
    }

    void init() throws NoSuchAlgorithmException {
        // getInstance throws NoSuchAlgorithmException for a name the platform does not know.
        // Calling init again replaces md with a fresh digest.
        md = MessageDigest.getInstance(algorithm);
    }

    void update(byte[] input) {
        md.update(input);
    }

    void update(byte[] input, int offset, int length) {
        md.update(input, offset, length);
    }

    byte[] digest() {
        return md.digest();
    }
}
