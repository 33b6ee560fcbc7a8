/*
 * Immutable records pairing a baseline and a candidate side, each tied to an agent, session path,
 * round range and digest, with the model, prompt and metrics versions used.
 */
package dev.calsatix.api.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;
import java.util.UUID;

public record BenchmarkComparison(UUID id, Side baseline, Side candidate, long modelVersion, String promptVersion,
                                  int metricsVersion) {
    public record Side(String agent, String path, String title, int firstRound, int lastRound,
                       String digest, String captureId, UUID requestId) {
    }

    public record Review(String comparability, Map<String, String> judgments,
                         @JsonInclude(JsonInclude.Include.NON_NULL) Map<String, String> taskPairs) {
        /**
         * Leaves taskPairs null, so serialization omits that field.
         */
        public Review(String comparability, Map<String, String> judgments) {
            this(comparability, judgments, null);
        }
    }
}
