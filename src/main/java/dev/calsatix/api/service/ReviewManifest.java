/*
 * Parses a stored review manifest with strict Jackson settings and checks every field and
 * cross-field rule before returning it. Each segment is a list of reference spans, and a span is a
 * byte range of one message block or a trace entry. Callers first use isManifest to recognise the
 * JSON, then read to parse and validate it. plan then reattaches source text to the segments that
 * are not yet saved and checks each text against the span's length, hash and token count. Every
 * validation failure raises the single REVIEW_INVALID_PLAN error, except total material size,
 * which has its own error.
 */
package dev.calsatix.api.service;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import dev.calsatix.api.dto.ShortReview;
import dev.calsatix.api.exception.ApiFailure;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/** Persisted reference manifest of a review preview. */
record ReviewManifest(
        int schemaVersion,
        String agent,
        String sessionPath,
        ShortReview.Scope historyScope,
        int materialLimit,
        int inputTokens,
        int omittedBlocks,
        List<List<ShortReview.ReferenceSpan>> segments,
        List<ShortReview.SegmentDetails> segmentDetails,
        ShortReview.ExecutionSnapshot executionSnapshot) {

    /**
     * Accepts lowercase hex only, so an uppercase digest fails validation.
     */
    private static final Pattern SHA256 = Pattern.compile("[a-f0-9]{64}");
    /**
     * Each reference list may hold at most the smaller of this cap and its declared count; for
     * example, calls = 3 allows 3 tool-evidence entries, while calls = 80 allows 50.
     */
    private static final int MAX_EXECUTION_REFERENCES = 50;

    /**
     * isInt is true only for an integer JSON node, so a missing field, the string "2" or the
     * number 2.0 all fail.
     */
    static boolean isManifest(JsonNode root) {
        JsonNode version = root.path("schemaVersion");
        return version.isInt()
                && (version.intValue() == 2
                        || version.intValue() == 3);
    }

    /**
     * Any parse error maps to the same invalid-manifest failure, and validate runs before the
     * record is returned.
     */
    static ReviewManifest read(ObjectMapper json, JsonNode body) {
        ReviewManifest manifest;
        try {
            // These settings reject extra properties, reject fractional numbers in int fields and
            // reject null for primitives, so no field silently defaults to 0.
            manifest = json.readerFor(ReviewManifest.class)
                    .with(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                    .without(DeserializationFeature.ACCEPT_FLOAT_AS_INT)
                    .with(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES)
                    .readValue(body);
        } catch (IOException error) {
            throw invalid();
        }
        manifest.validate();
        return manifest;
    }

    private void validate() {
        // agent must be exactly one of the two literal values. The token and limit fields must be
        // positive, and there must be at least one segment.
        if (agent == null || !Set.of("codex", "claude").contains(agent)
                || sessionPath == null || sessionPath.isBlank()
                || materialLimit < 1 || inputTokens < 1 || omittedBlocks < 0
                || segments == null || segments.isEmpty()) {
            throw invalid();
        }
        if (historyScope != null && (historyScope.title() == null
                || historyScope.firstRound() < 1
                || historyScope.lastRound() < historyScope.firstRound())) {
            throw invalid();
        }
        // segmentDetails is optional, but when present it needs one entry per segment, matched by
        // index.
        if (segmentDetails != null && segmentDetails.size() != segments.size()) {
            throw invalid();
        }
        // Version 3 requires an execution snapshot and any other version forbids one.
        if ((schemaVersion == 3) != (executionSnapshot != null)) {
            throw invalid();
        }
        if (executionSnapshot != null) {
            validateExecution(executionSnapshot);
        }

        // The totals are long so that summing int token and byte counts cannot overflow before the
        // comparison.
        long totalTokens = 0;
        long materialBytes = 0;
        // Span ids must be unique across the whole manifest, not only within one segment.
        HashSet<String> ids = new HashSet<>();
        boolean hasSelected = false;
        for (int segmentIndex = 0; segmentIndex < segments.size(); segmentIndex += 1) {
            List<ShortReview.ReferenceSpan> segment = segments.get(segmentIndex);
            if (segment == null || segment.isEmpty()) {
                throw invalid();
            }
            long tokens = 0;
            boolean containsPrimary = false;
            for (ShortReview.ReferenceSpan part : segment) {
                if (part == null || part.id() == null || part.id().isBlank()
                        || !ids.add(part.id())
                        || part.messageIndex() < 0 || part.blockIndex() < 0
                        || part.start() < 0 || part.end() <= part.start()
                        || part.tokens() < 1
                        || part.sha256() == null
                        || !SHA256.matcher(part.sha256()).matches()
                        || part.label() == null || part.label().isBlank()) {
                    throw invalid();
                }
                // validateAddress also checks the id format, and it returns true only for a
                // primary (non-context) span. The segment number passed in is 1-based.
                boolean primary = validateAddress(part, segmentIndex + 1);
                containsPrimary |= primary;
                hasSelected |= primary && part.label().startsWith("selected · ");
                materialBytes += part.end() - part.start();
                // The running total over all segments is checked against the 128 MiB capture limit
                // after each span, so an oversized review fails early with its own error code.
                if (materialBytes > EvidenceCapture.MAX_SNAPSHOT_BYTES) {
                    throw ApiFailure.tooLarge(
                            "REVIEW_TOO_LARGE",
                            "Review material exceeds the import limit");
                }
                tokens += part.tokens();
            }
            // Every segment needs at least one primary span, and its token sum must not exceed
            // materialLimit. For example, spans of 300 and 250 tokens with a limit of 500 fail.
            if (!containsPrimary || tokens > materialLimit) {
                throw invalid();
            }
            if (segmentDetails != null) {
                // This runs only after the primary check above, so validateDetails always finds at
                // least one span whose id starts with "M".
                validateDetails(segmentDetails.get(segmentIndex), segment, segmentIndex + 1);
            }
            totalTokens += tokens;
        }
        // inputTokens must equal the exact sum over all segments; segments of 450 and 400 tokens
        // require 850.
        if (!hasSelected || totalTokens != inputTokens) {
            throw invalid();
        }
    }

    private static void validateExecution(ShortReview.ExecutionSnapshot execution) {
        // The counters must form two chains: retryCount ≤ knownRetries ≤ comparableRetries ≤
        // calls, and failureCount ≤ knownResults ≤ calls. Duration and digest are optional, but
        // when present they must be finite and non-negative, and a valid hex digest.
        if (execution.version() != 1
                || execution.calls() < 0
                || execution.knownResults() < 0
                || execution.knownResults() > execution.calls()
                || execution.failureCount() < 0
                || execution.failureCount() > execution.knownResults()
                || execution.comparableRetries() < 0
                || execution.comparableRetries() > execution.calls()
                || execution.knownRetries() < 0
                || execution.knownRetries() > execution.comparableRetries()
                || execution.retryCount() < 0
                || execution.retryCount() > execution.knownRetries()
                || (execution.duration() != null
                        && (!Double.isFinite(execution.duration()) || execution.duration() < 0))
                || (execution.requirementsDigest() != null
                        && !SHA256.matcher(execution.requirementsDigest()).matches())
                || execution.retries() == null
                || execution.retries().size()
                        > Math.min(MAX_EXECUTION_REFERENCES, execution.retryCount())) {
            throw invalid();
        }
        // Failure locations are capped by failureCount and tool-evidence locations by calls; both
        // lists must be present, even if empty.
        validateExecutionLocations(execution.failures(), execution.failureCount());
        validateExecutionLocations(execution.toolEvidence(), execution.calls());
        for (ShortReview.ExecutionRetry retry : execution.retries()) {
            if (retry == null) {
                throw invalid();
            }
            validateExecutionLocation(retry.feedback());
            validateExecutionLocation(retry.action());
        }
    }

    private static void validateExecutionLocations(
            List<ShortReview.ExecutionLocation> locations, int expected) {
        if (locations == null
                || locations.size() > Math.min(MAX_EXECUTION_REFERENCES, expected)) {
            throw invalid();
        }
        locations.forEach(ReviewManifest::validateExecutionLocation);
    }

    private static void validateExecutionLocation(ShortReview.ExecutionLocation location) {
        // blockId must be "B" plus the 1-based block index, so blockIndex 0 requires "B1". The
        // long addition avoids int overflow at the maximum index.
        if (location == null || location.messageIndex() < 0 || location.blockIndex() < 0
                || location.msgId() == null || location.msgId().isBlank()
                || location.msgId().length() > 4096
                || !("B" + (location.blockIndex() + 1L)).equals(location.blockId())) {
            throw invalid();
        }
    }

    private static void validateDetails(
            ShortReview.SegmentDetails details, List<ShortReview.ReferenceSpan> segment, int number) {
        // The "M" prefix leaves out prior-context ("P") and trace ("H") spans. firstMessage and
        // lastMessage must match the first and last remaining spans in list order.
        List<ShortReview.ReferenceSpan> primary = segment.stream()
                .filter(part -> part.id().startsWith("M"))
                .toList();
        if (details == null || details.number() != number
                || details.firstMessage() != primary.getFirst().messageIndex()
                || details.lastMessage() != primary.getLast().messageIndex()
                || details.statistics() == null) {
            throw invalid();
        }
        ShortReview.Statistics statistics = details.statistics();
        // A null statistic means unknown and passes. cacheHit must be a ratio in [0, 1].
        if (Stream.of(
                        statistics.modelCalls(),
                        statistics.inputTokens(),
                        statistics.outputTokens(),
                        statistics.cacheReadTokens(),
                        statistics.cacheWriteTokens(),
                        statistics.totalTokens())
                .anyMatch(value -> value != null && value < 0)
                || (statistics.cacheHit() != null
                        && (!Double.isFinite(statistics.cacheHit())
                                || statistics.cacheHit() < 0
                                || statistics.cacheHit() > 1))
                || (statistics.estimatedCost() != null
                        && (!Double.isFinite(statistics.estimatedCost())
                                || statistics.estimatedCost() < 0))) {
            throw invalid();
        }
        // The tools list is required even when no distribution is given.
        long totalToolCalls = validateToolCounts(statistics.tools());
        ShortReview.ToolDistribution distribution = statistics.toolDistribution();
        if (distribution == null) {
            return;
        }
        long core = validateToolCounts(distribution.coreTools());
        long shell = validateToolCounts(distribution.shellCommands());
        long services = validateToolCounts(distribution.mcpServices());
        long mcpTools = validateToolCounts(distribution.mcpTools());
        // The distribution must split the total exactly: core + shell + mcpTools = total, and the
        // service counts must sum to mcpTools. For example, a total of 10 with core 4 and shell 3
        // requires mcpTools 3 and services 3.
        if (core > totalToolCalls || shell > totalToolCalls - core
                || mcpTools != totalToolCalls - core - shell || services != mcpTools) {
            throw invalid();
        }
    }

    /**
     * Returns the sum of the counts. Names must be unique and each count must be at least 1. The
     * check before adding rejects a sum that would pass Long.MAX_VALUE.
     */
    private static long validateToolCounts(List<ShortReview.ToolCount> tools) {
        if (tools == null) {
            throw invalid();
        }
        HashSet<String> names = new HashSet<>();
        long total = 0;
        for (ShortReview.ToolCount tool : tools) {
            if (tool == null || tool.name() == null || tool.name().isBlank()
                    || tool.count() < 1 || !names.add(tool.name())
                    || tool.count() > Long.MAX_VALUE - total) {
                throw invalid();
            }
            total += tool.count();
        }
        return total;
    }

    private static boolean validateAddress(
            ShortReview.ReferenceSpan part, int segmentNumber) {
        // A span with a traceKey is a context trace span with id "H<segment>.<n>". It needs a
        // traceLine or a callId, and it never counts as primary.
        if (part.traceKey() != null) {
            if (!part.id().matches(
                    "H" + segmentNumber + "\\.[1-9][0-9]*")
                    || !part.label().startsWith("context · ")
                    || part.traceKey().isBlank()
                    || (part.traceLine() == null && part.callId() == null)
                    || (part.traceLine() != null && part.traceLine() < 1)
                    || (part.tracePath() != null && part.tracePath().isBlank())
                    || (part.callId() != null && part.callId().isBlank())) {
                throw invalid();
            }
            return false;
        }
        // Message spans must carry a msgId and none of the trace fields.
        if (part.traceLine() != null || part.callId() != null
                || part.tracePath() != null || part.msgId() == null
                || part.msgId().isBlank()) {
            throw invalid();
        }
        String blockId = "B" + (part.blockIndex() + 1L);
        // Unlike execution locations, a span's blockId may be omitted; when given, it must match
        // the block index.
        if (part.blockId() != null && !part.blockId().equals(blockId)) {
            throw invalid();
        }
        // Only this segment's own number counts, so a "P3." id inside segment 2 is treated as
        // non-prior and then fails the id comparison below.
        boolean prior = part.id().startsWith("P" + segmentNumber + ".");
        if (prior && !part.label().startsWith("context · ")) {
            throw invalid();
        }
        // For segment 2, messageIndex 4 and blockIndex 0, the accepted ids are "M5.B1",
        // "M5.B1@0-120" for a span of bytes 0 to 120, and the same ids prefixed with "P2." for
        // prior context.
        String expected = (prior ? "P" + segmentNumber + "." : "")
                + "M" + (part.messageIndex() + 1L) + "." + blockId;
        if (!part.id().equals(expected)
                && !part.id().equals(expected + "@" + part.start() + "-" + part.end())) {
            throw invalid();
        }
        return !prior;
    }

    ReviewSegments plan(
            int savedSegments,
            Map<String, String> materialById,
            boolean readMaterial) {
        ArrayList<List<ShortReview.Evidence>> planned = new ArrayList<>(segments.size());
        int requiredMaterials = 0;
        for (List<ShortReview.ReferenceSpan> segment : segments) {
            ArrayList<ShortReview.Evidence> evidence = new ArrayList<>(segment.size());
            // planned.size() is the index of the current segment. With savedSegments = 2, segments
            // 0 and 1 keep null text and material is read from index 2 on. When readMaterial is
            // false, no segment reads material.
            boolean active = readMaterial && planned.size() >= savedSegments;
            for (ShortReview.ReferenceSpan part : segment) {
                String text = null;
                if (active) {
                    requiredMaterials += 1;
                    text = materialById.get(part.id());
                    if (text == null) {
                        throw materialMismatch();
                    }
                    // The UTF-8 byte length must equal end − start, and the hash and token count
                    // must match the values stored in the manifest.
                    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
                    if (bytes.length != part.end() - part.start()
                            || !part.sha256().equals(EvidenceCapture.sha256(bytes))
                            || part.tokens() != EvidenceCapture.tokens(text)) {
                        throw materialMismatch();
                    }
                }
                evidence.add(part.evidence(text));
            }
            planned.add(List.copyOf(evidence));
        }
        // Span ids are unique and each required id was found, so equal sizes mean materialById
        // holds no extra entries.
        if (materialById.size() != requiredMaterials) {
            throw materialMismatch();
        }
        return new ReviewSegments(List.copyOf(planned), inputTokens);
    }

    private static ApiFailure materialMismatch() {
        return ApiFailure.invalid(
                "REVIEW_MATERIAL_MISMATCH",
                "Source material does not match confirmed references");
    }

    private static ApiFailure invalid() {
        return ApiFailure.invalid("REVIEW_INVALID_PLAN", "Invalid review reference manifest");
    }
}
