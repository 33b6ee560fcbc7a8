/*
 * Model connection settings that expose only whether a key exists; empty() gives blank fields, no
 * key and version zero.
 */
package dev.calsatix.api.dto;

public record ReviewModelConfig(String baseUrl, String modelId, boolean hasKey, long version) {
    public static ReviewModelConfig empty() {
        return new ReviewModelConfig("", "", false, 0);
    }
}
