/*
 * Turns a captured session's "context" and "selected" messages into one evidence entry per content
 * block that yields non-blank text. Each entry is labelled with its group, role and block kind,
 * and blank or unknown blocks are only counted as omitted. The result must contain at least one
 * selected block, is ordered by message and then block index, and carries the optional history
 * scope.
 */
package dev.calsatix.api.service;

import com.fasterxml.jackson.databind.JsonNode;

import dev.calsatix.api.dto.ShortReview;
import dev.calsatix.api.exception.ApiFailure;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Normalized source text and evidence metadata for one preview session. */
record ReviewMaterial(
        String agent,
        String sessionPath,
        List<ShortReview.Evidence> evidence,
        int omittedBlocks,
        ShortReview.Scope scope) {

    static ReviewMaterial from(JsonNode data) {
        ArrayList<ShortReview.Evidence> evidence = new ArrayList<>();
        int omitted = 0;
        for (String groupName : List.of("context", "selected")) {
            for (JsonNode item : data.path(groupName)) {
                JsonNode message = item.path("message");
                // A non-null metaKind makes the role "system" regardless of the role field.
                String role = message.hasNonNull("metaKind")
                        ? "system"
                        : message.path("role").asText("unknown");
                int messageIndex = item.path("index").intValue();
                JsonNode blocks = message.path("blocks");
                for (int blockIndex = 0; blockIndex < blocks.size(); blockIndex += 1) {
                    JsonNode block = blocks.get(blockIndex);
                    String kind = block.path("kind").asText();
                    // Kinds not listed here produce empty text, so they are counted as omitted
                    // rather than rejected.
                    String text = switch (kind) {
                        case "text", "tool_result", "agent_event" ->
                                block.path("text").asText("");
                        case "tool_use" -> join(
                                block.path("toolName"), block.path("toolInput"));
                        case "question_reply" -> join(
                                block.path("questionReply").path("question"),
                                block.path("questionReply").path("answer"));
                        default -> "";
                    };
                    if (text.isBlank()) {
                        omitted += 1;
                        continue;
                    }
                    // A label looks like "selected · assistant · tool_use · error"; ReviewManifest
                    // later checks the "selected · " and "context · " prefixes.
                    String label = groupName + " · " + role + " · " + kind;
                    if (block.path("isError").asBoolean(false)) {
                        label += " · error";
                    }
                    // blockIndex counts every block, including skipped blank ones, so ids can have
                    // gaps. For example, message 0 with a blank first block yields "M1.B2" and no
                    // "M1.B1".
                    String id = "M" + (messageIndex + 1L)
                            + ".B" + (blockIndex + 1);
                    evidence.add(new ShortReview.Evidence(
                            id, messageIndex, blockIndex, text, label));
                }
            }
        }
        // Context blocks alone are not enough; at least one block from the selected group must
        // survive.
        if (evidence.stream().noneMatch(
                part -> part.label().startsWith("selected"))) {
            throw ApiFailure.invalid(
                    "REVIEW_NO_EVIDENCE", "Selection contains no reviewable text");
        }
        // Sorting interleaves context and selected blocks in conversation order. List.sort is
        // stable, so equal keys keep their group order.
        evidence.sort(Comparator
                .comparingInt(ShortReview.Evidence::messageIndex)
                .thenComparingInt(ShortReview.Evidence::blockIndex));
        return new ReviewMaterial(
                data.path("agent").asText(),
                data.path("sessionPath").asText(),
                List.copyOf(evidence),
                omitted,
                scope(data));
    }

    /**
     * A missing historyScope means no scope. Missing rounds read as 0 and fail the first < 1
     * check, and the title must be a JSON string.
     */
    private static ShortReview.Scope scope(JsonNode data) {
        JsonNode scope = data.path("historyScope");
        if (scope.isMissingNode()) {
            return null;
        }
        int first = scope.path("firstRound").asInt();
        int last = scope.path("lastRound").asInt();
        if (first < 1 || last < first || !scope.path("title").isTextual()) {
            throw ApiFailure.invalid("INVALID_CAPTURE", "Invalid review scope");
        }
        return new ShortReview.Scope(scope.get("title").textValue(), first, last);
    }

    /**
     * Joins with a newline only when both sides are non-empty; missing nodes count as empty, and
     * objects or arrays (such as a structured tool input) count as their JSON text.
     */
    private static String join(JsonNode first, JsonNode second) {
        String left = first.isContainerNode() ? first.toString() : first.asText("");
        String right = second.isContainerNode() ? second.toString() : second.asText("");
        if (left.isEmpty()) {
            return right;
        }
        return right.isEmpty() ? left : left + "\n" + right;
    }
}
