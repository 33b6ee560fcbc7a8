/*
 * Groups the request, progress and report records of a short review of a captured session under
 * one holder class that cannot be instantiated. Submit and its shorter constructors default resume
 * to false, texts to an empty map and question to null. ReferenceSpan converts to Evidence,
 * Evidence can drop its text, and a Report yields its Summary. Jackson leaves many optional fields
 * out of the JSON when they are null or empty.
 */
package dev.calsatix.api.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_EMPTY;
import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL;

public final class ShortReview {
    private ShortReview() {
    }

    public record Selection(String captureId) {
    }

    public record Submit(String captureId, long modelVersion, String promptVersion, UUID requestId, boolean resume,
                         Map<String, String> texts, String question) {
        public Submit(String captureId, long modelVersion, String promptVersion, UUID requestId, boolean resume,
                      Map<String, String> texts) {
            this(captureId, modelVersion, promptVersion, requestId, resume, texts, null);
        }

        public Submit(String captureId, long modelVersion, String promptVersion, UUID requestId, boolean resume) {
            this(captureId, modelVersion, promptVersion, requestId, resume, Map.of());
        }

        public Submit(String captureId, long modelVersion, String promptVersion, UUID requestId) {
            this(captureId, modelVersion, promptVersion, requestId, false);
        }
    }

    /**
     * Empty segmentDetails lists and a null question prompt version or snapshot are left out of
     * the JSON.
     */
    public record Preview(String captureId, String modelId, String baseUrl, long modelVersion, String promptVersion,
                          int inputTokens, int evidenceCount, int omittedBlocks, int segmentCount,
                          @JsonInclude(NON_EMPTY) List<SegmentDetails> segmentDetails,
                          @JsonInclude(NON_NULL) String questionPromptVersion,
                          @JsonInclude(NON_NULL) ExecutionSnapshot executionSnapshot) {
    }

    public record ToolCount(String name, long count) {
    }

    public record ToolDistribution(List<ToolCount> coreTools, List<ToolCount> shellCommands,
                                   List<ToolCount> mcpServices, List<ToolCount> mcpTools) {
    }

    /**
     * Numbers are boxed so each can be null; unlike toolDistribution, they carry no inclusion rule
     * of their own.
     */
    public record Statistics(Long modelCalls, List<ToolCount> tools, Long inputTokens, Long outputTokens,
                             Long cacheReadTokens, Long cacheWriteTokens, Long totalTokens, Double cacheHit,
                             Double estimatedCost, @JsonInclude(NON_NULL) ToolDistribution toolDistribution) {
    }

    /**
     * One numbered segment, its first and last message index and its statistics.
     */
    public record SegmentDetails(int number, int firstMessage, int lastMessage, Statistics statistics) {
    }

    /**
     * Points at a block both by position and, through msgId and blockId, by identifier.
     */
    public record ExecutionLocation(int messageIndex, int blockIndex, String msgId, String blockId) {
    }

    /**
     * Pairs the feedback location with the action location of one retry.
     */
    public record ExecutionRetry(ExecutionLocation feedback, ExecutionLocation action) {
    }

    public record ExecutionSnapshot(int version, int calls, int knownResults, int failureCount,
                                    int comparableRetries, int knownRetries, int retryCount,
                                    Double duration, String requirementsDigest,
                                    List<ExecutionLocation> failures,
                                    List<ExecutionRetry> retries,
                                    List<ExecutionLocation> toolEvidence) {
    }

    public record Evidence(String id, int messageIndex, int blockIndex,
                           @JsonInclude(NON_NULL) String text, String label,
                           @JsonInclude(NON_NULL) Integer byteStart, @JsonInclude(NON_NULL) Integer byteEnd,
                           @JsonInclude(NON_NULL) String msgId, @JsonInclude(NON_NULL) String blockId,
                           @JsonInclude(NON_NULL) Integer traceLine,
                           @JsonInclude(NON_NULL) String callId,
                           @JsonInclude(NON_NULL) String tracePath) {
        /**
         * Leaves the message, block, trace and call identifiers null, so they are omitted from the
         * JSON.
         */
        public Evidence(String id, int messageIndex, int blockIndex, String text, String label,
                        Integer start, Integer end) {
            this(id, messageIndex, blockIndex, text, label, start, end, null, null, null, null, null);
        }

        /**
         * Also leaves the byte range null.
         */
        public Evidence(String id, int messageIndex, int blockIndex, String text, String label) {
            this(id, messageIndex, blockIndex, text, label, null, null);
        }

        /**
         * Returns this unchanged when text is already null; otherwise copies every other field
         * with text set to null, which then drops text from the JSON.
         */
        public Evidence withoutText() {
            return text == null ? this : new Evidence(
                    id, messageIndex, blockIndex, null, label, byteStart, byteEnd,
                    msgId, blockId, traceLine, callId, tracePath);
        }
    }

    public record Assessment(String dimension, String rating, String comment, List<String> evidenceIds) {
    }

    public record TaskResult(String id, String title, String requirement, String rating, String comment,
                             String goalEvidenceId, List<String> evidenceIds) {
    }

    public record SegmentReview(int number, int firstMessage, int lastMessage, List<Assessment> assessments) {
    }

    public record Extraction(int completed, int total, List<SegmentReview> segments,
                             @JsonInclude(NON_EMPTY) List<Evidence> evidence) {
        /**
         * Defaults evidence to an empty list, which NON_EMPTY then leaves out of the JSON.
         */
        public Extraction(int completed, int total, List<SegmentReview> segments) {
            this(completed, total, segments, List.of());
        }
    }

    /**
     * start and end become the Evidence byteStart and byteEnd through evidence(); traceKey has no
     * Evidence counterpart and is not carried over.
     */
    public record ReferenceSpan(String id, String msgId, String blockId, int messageIndex, int blockIndex,
                                String label, int start, int end, int tokens, String sha256,
                                @JsonInclude(NON_NULL) Integer traceLine,
                                @JsonInclude(NON_NULL) String traceKey,
                                @JsonInclude(NON_NULL) String callId,
                                @JsonInclude(NON_NULL) String tracePath) {
        /**
         * Leaves all four trace fields null.
         */
        public ReferenceSpan(String id, String msgId, String blockId, int messageIndex, int blockIndex,
                             String label, int start, int end, int tokens, String sha256) {
            this(id, msgId, blockId, messageIndex, blockIndex, label, start, end, tokens, sha256,
                    null, null, null, null);
        }

        /**
         * Sets traceLine, traceKey and callId but leaves tracePath null.
         */
        public ReferenceSpan(String id, String msgId, String blockId, int messageIndex, int blockIndex,
                             String label, int start, int end, int tokens, String sha256,
                             Integer traceLine, String traceKey, String callId) {
            this(id, msgId, blockId, messageIndex, blockIndex, label, start, end, tokens, sha256,
                    traceLine, traceKey, callId, null);
        }

        /**
         * Builds Evidence with the supplied text; autoboxing turns start and end into the Integer
         * byte offsets.
         */
        public Evidence evidence(String text) {
            return new Evidence(id, messageIndex, blockIndex, text, label, start, end,
                    msgId, blockId, traceLine, callId, tracePath);
        }
    }

    /**
     * Spans held in an outer list with one inner list per segment.
     */
    public record PendingMaterial(String agent, String sessionPath, List<List<ReferenceSpan>> segments) {
    }

    /**
     * segmentDetails is left out of the JSON when empty and executionSnapshot when null.
     */
    public record Progress(List<Assessment> assessments, Extraction extraction, String state, String failureCode,
                           @JsonInclude(NON_EMPTY) List<SegmentDetails> segmentDetails,
                           @JsonInclude(NON_NULL) ExecutionSnapshot executionSnapshot) {
    }

    /**
     * Boxed so each count can be null.
     */
    public record Usage(Integer inputTokens, Integer outputTokens, Integer totalTokens) {
    }

    /**
     * A titled round range from firstRound to lastRound.
     */
    public record Scope(String title, int firstRound, int lastRound) {
    }

    /**
     * Carries the shared fields of a Report without usage, assessments or evidence; question is
     * omitted when null.
     */
    public record Summary(String id, String captureId, String sourceAgent, String sessionPath,
                          String modelId, long modelVersion, String promptVersion, String createdAt,
                          Scope scope, @JsonInclude(NON_NULL) String question) {
    }

    /**
     * tasks and question are omitted when null, segments and segmentDetails when empty.
     */
    public record Report(String id, String captureId, String sourceAgent, String sessionPath,
                         String modelId, long modelVersion, String promptVersion, String createdAt,
                         String baseUrl, int inputTokens, int omittedBlocks, Usage usage,
                         List<Assessment> assessments, List<Evidence> evidence,
                         @JsonInclude(NON_EMPTY) List<SegmentReview> segments, Scope scope,
                         @JsonInclude(NON_EMPTY) List<SegmentDetails> segmentDetails,
                         @JsonInclude(NON_NULL) String question,
                         @JsonInclude(NON_NULL) List<TaskResult> tasks,
                         @JsonInclude(NON_NULL) ExecutionSnapshot executionSnapshot) {
        /**
         * Null segments become an empty list and others an unmodifiable copy, so segments() never
         * returns null; List.copyOf rejects null elements.
         */
        public Report {
            segments = segments == null ? List.of() : List.copyOf(segments);
        }

        /**
         * Copies the report's identifying fields and scope into a Summary, leaving usage,
         * assessments, evidence and tasks behind.
         */
        public Summary summary() {
            return new Summary(id, captureId, sourceAgent, sessionPath, modelId, modelVersion,
                    promptVersion, createdAt, scope, question);
        }
    }
}
