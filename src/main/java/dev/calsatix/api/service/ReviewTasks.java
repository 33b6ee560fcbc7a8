/*
 * Picks which earlier tasks are shown to the model and checks the task list the model returns.
 * `context` walks the known tasks newest first and stops once a character budget is used up. The
 * IDs it returns become the only tasks that `read` lets the model update. `read` checks each
 * returned item and merges its evidence. New tasks get IDs made from the segment number, and
 * updated tasks keep their old ID and goal.
 */
package dev.calsatix.api.service;

import com.fasterxml.jackson.databind.JsonNode;

import dev.calsatix.api.dto.ShortReview;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ReviewTasks {
    private static final int CONTEXT_LIMIT = 16_000;

    static List<Map<String, String>> context(Map<String, ShortReview.TaskResult> tasks) {
        var result = new ArrayList<Map<String, String>>();
        int chars = 0;
        // The values are reversed from the map's own order. For a LinkedHashMap this means the
        // most recently inserted tasks come first, so when the budget runs out it is the older
        // tasks that are dropped.
        for (var task : new ArrayList<>(tasks.values()).reversed()) {
            // Each task costs its three text lengths plus a fixed 100. For example, three tasks
            // with 5,000 characters of text each give 5,100, 10,200 and 15,300. A fourth such task
            // would reach 20,400, which is over the limit, so the loop stops after three.
            chars += task.title().length() + task.requirement().length() + task.comment().length() + 100;
            if (chars > CONTEXT_LIMIT) {
                break;
            }
            result.add(Map.of("id", task.id(),
                    "title", task.title(),
                    "requirement", task.requirement(),
                    "rating", task.rating(),
                    "comment", task.comment()));
        }
        return result;
    }

    static List<ShortReview.TaskResult> read(
            JsonNode items, List<ShortReview.Evidence> part, Set<String> sent,
            Map<String, ShortReview.TaskResult> known, Set<String> continuable, int segment) {
        // A missing "tasks" field gives null rather than an empty list, and callers treat null as
        // "no task output".
        if (items.isMissingNode()) {
            return null;
        }
        if (!items.isArray()) {
            throw ReviewAssessments.invalidOutput();
        }
        // Only selected user text or question replies may serve as the goal of a new task.
        var goals = new HashSet<String>();
        for (var item : part) {
            if (item.label().startsWith("selected · user · text") || item.label().startsWith("selected · user · question_reply")) {
                goals.add(item.id());
            }
        }
        var result = new ArrayList<ShortReview.TaskResult>();
        var updatedIds = new HashSet<String>();
        for (var item : items) {
            if (!item.isObject()) {
                throw ReviewAssessments.invalidOutput();
            }
            var id = item.path("taskId").textValue();
            var old = id == null ? null : known.get(id);
            // A taskId must name a known task that was offered to the model in this call. It may
            // appear only once, because `updatedIds.add` returns false on a repeat.
            if (id != null && (old == null || !continuable.contains(id) || !updatedIds.add(id))) {
                throw ReviewAssessments.invalidOutput();
            }
            var rating = item.path("rating").textValue();
            if (!ReviewAssessments.validOutcome(rating)) {
                throw ReviewAssessments.invalidOutput();
            }
            // An updated task always keeps its stored goal, and any goal the model sends for it is
            // ignored.
            var goal = old == null ? item.path("goalEvidenceId").textValue() : old.goalEvidenceId();
            if (old == null && !goals.contains(goal)) {
                throw ReviewAssessments.invalidOutput();
            }
            // The task's old evidence IDs come first, then the new references. The LinkedHashSet
            // drops duplicates and keeps that order.
            var ids = new LinkedHashSet<String>();
            if (old != null) {
                ids.addAll(old.evidenceIds());
            }
            ids.addAll(ReviewAssessments.references(
                    item.path("evidenceIds"), sent, "证据不足".equals(rating)));
            // A new ID counts every item before it, updated or not. For example, in segment 2 a
            // new task that is the third item becomes "T2.3".
            result.add(new ShortReview.TaskResult(
                    old == null ? "T" + segment + "." + (result.size() + 1) : old.id(),
                    text(item, "title", 180), text(item, "requirement", 2_000),
                    rating, text(item, "comment", 3_000), goal, List.copyOf(ids)));
        }
        return List.copyOf(result);
    }

    private static String text(JsonNode item, String name, int maxLength) {
        var value = item.path(name).textValue();
        // Length is checked before stripping, so surrounding whitespace counts toward the limit.
        if (value == null || value.isBlank() || value.length() > maxLength) {
            throw ReviewAssessments.invalidOutput();
        }
        return value.strip();
    }
}
