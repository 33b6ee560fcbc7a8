/*
 * Wraps a credential string into a stored envelope made of one format byte followed by the Base64
 * of its ASCII bytes, and unwraps it again. The plain byte arrays used along the way are zeroed
 * once they are no longer needed.
 */
package dev.calsatix.api.security;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import org.springframework.stereotype.Component;

@Component
public final class ReviewModelCredentials {
	private static final byte BASE64_FORMAT = 2;

	public byte[] encode(String value) {
		var plain = value.getBytes(StandardCharsets.US_ASCII);
		try {
			var encoded = Base64.getEncoder().encode(plain);
			return ByteBuffer.allocate(1 + encoded.length).put(BASE64_FORMAT).put(encoded).array();
		} finally {
			Arrays.fill(plain, (byte) 0);
		}
	}

	public boolean isBase64(byte[] value) {
		// An empty array, or one with any other first byte, is not in this format, and decode
		// rejects it as INVALID_KEY_ENVELOPE.
		return value.length > 0 && value[0] == BASE64_FORMAT;
	}

	public String decode(byte[] value) {
		if (!isBase64(value)) throw new IllegalArgumentException("INVALID_KEY_ENVELOPE");
		var plain = Base64.getDecoder().decode(Arrays.copyOfRange(value, 1, value.length));
		try {
			return new String(plain, StandardCharsets.US_ASCII);
		} finally {
			Arrays.fill(plain, (byte) 0);
		}
	}

}
