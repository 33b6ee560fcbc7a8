/*
 * Converts between the stored row and ReviewModelConfig. config exposes only whether a stored key
 * exists, never its bytes, while from pairs a config's fields with stored key bytes.
 */
package dev.calsatix.api.mapper;

import dev.calsatix.api.dto.ReviewModelConfig;

public record ReviewModelRow(
		String baseUrl,
		String modelId,
		long version,
		byte[] storedKey) {
	public ReviewModelConfig config() {
		return new ReviewModelConfig(baseUrl, modelId, storedKey != null, version);
	}

	public static ReviewModelRow from(ReviewModelConfig config, byte[] storedKey) {
		return new ReviewModelRow(config.baseUrl(), config.modelId(), config.version(), storedKey);
	}
}
