/*
 * Rebuilds a preview's segments from a capture's byte ranges over the material's evidence blocks.
 * Ranges must walk the blocks in order, each starting where the previous one ended, so every block
 * is covered without gaps or overlap. A block may be split across ranges and across segments, but
 * only at UTF-8 character boundaries. Split pieces get an "@start-end" id and the matching slice
 * of text. Token counts are bounded per segment by materialLimit and summed into the result.
 */
package dev.calsatix.api.service;

import com.fasterxml.jackson.databind.JsonNode;

import dev.calsatix.api.dto.ShortReview;
import dev.calsatix.api.exception.ApiFailure;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Shared interpretation of the material payload already acknowledged by one preview. */
record ReviewSegments(List<List<ShortReview.Evidence>> parts, int tokens) {

    static ReviewSegments read(
            JsonNode capture, ReviewMaterial material, int materialLimit) {
        JsonNode segments = capture.get("segments");
        // The capture's own materialLimit must equal the expected limit; a missing or non-integer
        // value also fails.
        if (segments == null || !segments.isArray() || segments.isEmpty()
                || integer(capture.path("materialLimit")) != materialLimit) {
            throw invalidPlan();
        }
        ArrayList<List<ShortReview.Evidence>> parts = new ArrayList<>();
        // These cursors carry across segments, so a block whose range ends one segment can
        // continue in the next.
        int evidenceIndex = 0;
        int blockOffset = 0;
        int total = 0;
        byte[] currentBytes = null;
        for (JsonNode segment : segments) {
            if (!segment.isArray() || segment.isEmpty()) {
                throw invalidPlan();
            }
            ArrayList<ShortReview.Evidence> part = new ArrayList<>();
            int tokens = 0;
            for (JsonNode reference : segment) {
                if (evidenceIndex >= material.evidence().size()) {
                    throw invalidPlan();
                }
                ShortReview.Evidence sourceBlock = material.evidence().get(evidenceIndex);
                if (currentBytes == null) {
                    currentBytes = sourceBlock.text().getBytes(StandardCharsets.UTF_8);
                }
                int end = integer(reference.path("end"));
                // A byte of the form 10xxxxxx continues a multibyte character. For "é", stored as
                // C3 A9, end = 1 would point at A9 and is rejected.
                if (!sourceBlock.id().equals(reference.path("id").textValue())
                        || integer(reference.path("start")) != blockOffset
                        || end <= blockOffset
                        || end > currentBytes.length
                        || (end < currentBytes.length
                                && (currentBytes[end] & 0b1100_0000) == 0b1000_0000)) {
                    throw invalidPlan();
                }
                String id = sourceBlock.id();
                String text = sourceBlock.text();
                // A block covered whole keeps its plain id. A 300-byte block split at 120 becomes
                // "M2.B1@0-120" and "M2.B1@120-300".
                if (blockOffset != 0 || end != currentBytes.length) {
                    id += "@" + blockOffset + "-" + end;
                    text = new String(
                            currentBytes, blockOffset, end - blockOffset,
                            StandardCharsets.UTF_8);
                }
                tokens += EvidenceCapture.tokens(text);
                part.add(new ShortReview.Evidence(
                        id, sourceBlock.messageIndex(), sourceBlock.blockIndex(),
                        text, sourceBlock.label(),
                        blockOffset, end));
                blockOffset = end;
                if (blockOffset == currentBytes.length) {
                    evidenceIndex += 1;
                    blockOffset = 0;
                    currentBytes = null;
                }
            }
            if (tokens > materialLimit) {
                throw invalidPlan();
            }
            parts.add(List.copyOf(part));
            total += tokens;
        }
        // Every evidence block must be fully consumed, with no range left partway through one.
        if (evidenceIndex != material.evidence().size() || blockOffset != 0) {
            throw invalidPlan();
        }
        // inputTokens is optional, but when present it must equal the recomputed total.
        if (capture.has("inputTokens") && integer(capture.path("inputTokens")) != total) {
            throw invalidPlan();
        }
        return new ReviewSegments(List.copyOf(parts), total);
    }

    private static int integer(JsonNode value) {
        // Rejects missing nodes, strings, fractions and values outside the int range.
        if (!value.isIntegralNumber() || !value.canConvertToInt()) {
            throw invalidPlan();
        }
        return value.intValue();
    }

    private static ApiFailure invalidPlan() {
        return ApiFailure.invalid(
                "REVIEW_INVALID_PLAN",
                "Segment ranges or material limit differ from the preview");
    }
}
