/*
 * Request body with a capture id and payload bytes, which Jackson reads from the base64 JSON field
 * payloadBase64; unknown fields are ignored.
 */
package dev.calsatix.api.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public record EvidencePreviewInput(String captureId, @JsonProperty("payloadBase64") byte[] payload) {

    @Override
    public String toString() {
        return "EvidencePreviewInput[redacted]";
    }

    @JsonProperty("payloadBase64")
    @Override
    public byte[] payload() {
        return payload;
    }
}
