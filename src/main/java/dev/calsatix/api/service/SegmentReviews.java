/*
 * Reviews the parts of a segment plan one at a time through the model client, with a checkpoint
 * after each part. Each finished part's checkpoint is stored as JSON through the mapper, and a
 * later run reloads these checkpoints and continues from the first unsaved part. Tasks from all
 * checkpoints build up in a map keyed by ID, and that map is the context offered to the model for
 * later parts. Progress, including partial results while the model streams, goes to the caller's
 * consumer.
 */
package dev.calsatix.api.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import dev.calsatix.api.client.ShortReviewClient;
import dev.calsatix.api.dto.ShortReview;
import dev.calsatix.api.exception.ApiFailure;
import dev.calsatix.api.mapper.ShortReviewMapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class SegmentReviews {
    private static final Logger log = LoggerFactory.getLogger(SegmentReviews.class);
    private final ShortReviewMapper jobs;
    private final ObjectMapper json;
    private final ShortReviewClient client;

    SegmentReviews(ShortReviewMapper jobs, ObjectMapper json, ShortReviewClient client) {
        this.jobs = jobs;
        this.json = json;
        this.client = client;
    }

    /**
     * The persisted form of one reviewed part. `tasks` is null when the part was reviewed with a
     * question or when the model returned no task output.
     */
    record Checkpoint(
            ShortReview.SegmentReview note,
            List<ShortReview.Evidence> evidence,
            List<ShortReview.TaskResult> tasks) {
    }

    /**
     * Any unreadable entry fails the whole load instead of being skipped, because the number of
     * saved checkpoints decides where reviewing resumes.
     */
    List<Checkpoint> saved(String id) {
        var result = new ArrayList<Checkpoint>();
        for (var value : jobs.savedSegments(id)) {
            try {
                result.add(json.readValue(value, Checkpoint.class));
            } catch (JsonProcessingException exception) {
                throw new IllegalStateException("Stored segment review is unreadable", exception);
            }
        }
        return List.copyOf(result);
    }

    Result review(String id, ReviewSegments plan, ReviewModelService.Connection connection,
            String instructions, String question, Consumer<ShortReview.Extraction> publish) {
        // The count of saved checkpoints is taken as the index of the first part still to review.
        // This assumes the saved checkpoints match the plan's first parts, in order.
        var checkpoints = new ArrayList<>(saved(id));
        var tasks = new LinkedHashMap<String, ShortReview.TaskResult>();
        int total = plan.parts().size();
        publish.accept(new ShortReview.Extraction(checkpoints.size(), total, List.of()));
        // Replaying saved checkpoints rebuilds the task map. A later version of a task replaces
        // the earlier one but keeps its first-seen position.
        for (var checkpoint : checkpoints) {
            if (checkpoint.tasks() != null) {
                checkpoint.tasks().forEach(task -> tasks.put(task.id(), task));
            }
            emit(publish, checkpoints.size(), total, checkpoint);
        }
        for (int i = checkpoints.size(); i < total; i++) {
            // Streamed partial checkpoints are published with the count of parts finished before
            // this one, so progress only advances when the part completes.
            var checkpoint = reviewPart(id, i, plan.parts().get(i), connection, instructions,
                    question, tasks, value -> emit(publish, checkpoints.size(), total, value));
            checkpoints.add(checkpoint);
            if (checkpoint.tasks() != null) {
                checkpoint.tasks().forEach(task -> tasks.put(task.id(), task));
            }
            emit(publish, checkpoints.size(), total, checkpoint);
        }
        // Tasks are returned only when no question was asked and every checkpoint carries a task
        // list. Otherwise the result's tasks are null.
        return new Result(
                checkpoints.stream().flatMap(checkpoint -> checkpoint.evidence().stream()).toList(),
                checkpoints.stream().map(Checkpoint::note).toList(),
                question == null && checkpoints.stream().allMatch(checkpoint -> checkpoint.tasks() != null)
                ? List.copyOf(tasks.values()) : null);
    }

    private static void emit(
            Consumer<ShortReview.Extraction> publish, int completed, int total, Checkpoint checkpoint) {
        publish.accept(new ShortReview.Extraction(
                completed, total, List.of(checkpoint.note()), checkpoint.evidence()));
    }

    /**
     * Keeps only evidence that an assessment or task refers to, with its text removed. This makes
     * the published and stored checkpoint smaller. The segment number is one-based.
     */
    private static Checkpoint checkpoint(int index, int first, int last,
            List<ShortReview.Assessment> items, List<ShortReview.Evidence> part,
            List<ShortReview.TaskResult> tasks) {
        var references = new HashSet<String>();
        items.forEach(item -> references.addAll(item.evidenceIds()));
        if (tasks != null) {
            tasks.forEach(task -> {
                references.add(task.goalEvidenceId());
                references.addAll(task.evidenceIds());
            });
        }
        return new Checkpoint(
                new ShortReview.SegmentReview(index + 1, first, last, List.copyOf(items)),
                part.stream().filter(evidence -> references.contains(evidence.id()))
                        .map(ShortReview.Evidence::withoutText).toList(),
                tasks);
    }

    private Checkpoint reviewPart(String job, int index, List<ShortReview.Evidence> part,
            ReviewModelService.Connection connection, String instructions, String question,
            Map<String, ShortReview.TaskResult> knownTasks, Consumer<Checkpoint> publish) {
        var config = connection.config();
        ShortReview.Usage usage = null;
        // A null attempt is treated as cancellation.
        var attempt = jobs.beginAttempt(job, index);
        if (attempt == null) {
            throw cancelled();
        }
        long started = System.nanoTime();
        try {
            var validIds = new HashSet<String>();
            part.forEach(item -> validIds.add(item.id()));
            // The part must contain at least one evidence item whose ID starts with "M", or
            // getFirst throws. The first and last of these items set the segment's message range.
            var messageEvidence = part.stream().filter(item -> item.id().startsWith("M")).toList();
            int first = messageEvidence.getFirst().messageIndex();
            int last = messageEvidence.getLast().messageIndex();
            var valid = new ArrayList<ShortReview.Assessment>();
            // Only tasks that fit in the context budget are sent, and only those may be continued
            // by the model.
            var tasksForModel = question == null ? ReviewTasks.context(knownTasks) : List.<Map<String, String>>of();
            var continuableTasks = new HashSet<String>();
            tasksForModel.forEach(task -> continuableTasks.add(task.get("id")));
            ShortReviewClient.Answer answer;
            // Each streamed assessment is validated as it arrives. A failure throws out of the
            // stream, and the attempt is recorded as failed.
            try (var streamed = new StreamingAssessments(json, assessment -> {
                valid.add(ReviewAssessments.validateItem(
                        assessment, validIds, valid.isEmpty(), question != null));
                publish.accept(checkpoint(index, first, last, valid, part, null));
            })) {
                var evidence = part.stream().map(item -> Map.of(
                        "id", item.id(), "label", item.label(), "text", item.text())).toList();
                var input = new LinkedHashMap<String, Object>();
                input.put("evidence", evidence);
                if (question != null) {
                    input.put("question", question);
                } else if (!tasksForModel.isEmpty()) {
                    input.put("previousTasks", tasksForModel);
                }
                answer = client.assess(config.baseUrl(), connection.key(), config.modelId(), instructions,
                        encode(input), streamed::add);
            }
            usage = answer.usage();
            // Any finish reason other than STOP counts as a truncated answer and fails with 502.
            if (!"STOP".equals(answer.finishReason())) {
                throw ApiFailure.problem(502, "REVIEW_INVALID_OUTPUT", "Incomplete segment review");
            }
            // The final text is parsed and validated again from scratch. The streamed list is used
            // only for progress.
            var output = ReviewAssessments.payload(json, answer.text());
            var assessments = ReviewAssessments.validate(
                    output.path("assessments"), validIds, question != null);
            var updatedTasks = question == null ? ReviewTasks.read(
                    output.path("tasks"), part, validIds, knownTasks, continuableTasks, index + 1) : null;
            var checkpoint = checkpoint(index, first, last, assessments, part, updatedTasks);
            // A success stores the checkpoint and usage. The catch below stores no checkpoint and
            // an error code, and usage stays null if the failure came before the answer.
            jobs.finishAttempt(attempt, encode(checkpoint), encodeUsage(usage), null);
            return checkpoint;
        } catch (RuntimeException exception) {
            jobs.finishAttempt(attempt, null, encodeUsage(usage), exception instanceof ApiFailure api ? api.code() : "REVIEW_PLATFORM_ERROR");
            throw exception;
        } finally {
            // This runs on success and failure alike, so each attempt's duration is logged.
            log.info("SEGMENT_REVIEW_FINISHED segment={} elapsedMillis={}",
                    index + 1, (System.nanoTime() - started) / 1_000_000);
        }
    }

    static ApiFailure cancelled() {
        return ApiFailure.problem(409, "REVIEW_CANCELLED", "Review cancelled");
    }

    /**
     * Sums the token usage of all of the job's attempts. If any attempt has no stored usage, the
     * total is null, and with no attempts the result is also null.
     */
    ShortReview.Usage usage(String job) {
        ShortReview.Usage result = null;
        for (var value : jobs.attemptUsages(job)) {
            if (value == null) {
                return null;
            }
            try {
                var next = json.readValue(value, ShortReview.Usage.class);
                result = result == null ? next : new ShortReview.Usage(
                        add(result.inputTokens(), next.inputTokens()),
                        add(result.outputTokens(), next.outputTokens()),
                        add(result.totalTokens(), next.totalTokens()));
            } catch (JsonProcessingException exception) {
                throw new IllegalStateException("Stored attempt usage is unreadable", exception);
            }
        }
        return result;
    }

    private static Integer add(Integer left, Integer right) {
        // A null on either side makes the sum unknown. Overflow throws ArithmeticException instead
        // of wrapping.
        return left == null || right == null ? null : Math.addExact(left, right);
    }

    private String encodeUsage(ShortReview.Usage usage) {
        return usage == null ? null : encode(usage);
    }

    /**
     * Used for inputs, checkpoints and usage, not only evidence, despite the error message.
     */
    private String encode(Object value) {
        try {
            return json.writeValueAsString(value);
        } catch (JsonProcessingException exception) {
            throw new IllegalStateException("Cannot encode evidence", exception);
        }
    }

    record Result(List<ShortReview.Evidence> evidence,
                   List<ShortReview.SegmentReview> segments,
                   List<ShortReview.TaskResult> tasks) {
    }
}
