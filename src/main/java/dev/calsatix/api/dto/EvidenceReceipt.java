/*
 * Capture receipt; List.copyOf makes missingLocations unmodifiable and rejects null lists or
 * elements.
 */
package dev.calsatix.api.dto;

import java.util.List;

public record EvidenceReceipt(String captureId, int tokenCount, List<Integer> missingLocations) {

    public EvidenceReceipt {
        missingLocations = List.copyOf(missingLocations);
    }
}
