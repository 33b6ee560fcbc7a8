/*
 * Runs short reviews of captured evidence. Each request validates the capture id, reads the stored
 * capture, and builds a preview plus a segment plan. A submission reserves a job row under its
 * request id, or resumes a FAILED one, and runs the plan through SegmentReviews. While it runs,
 * per-segment extractions go to a callback and to an in-memory map that progress reads. The job is
 * then marked complete or failed. A repeated request id is answered from the stored job, and
 * prompt versions hash the instructions and material limit so that stale previews are rejected.
 */
package dev.calsatix.api.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import dev.calsatix.api.client.ShortReviewClient;
import dev.calsatix.api.dto.ReviewModelConfig;
import dev.calsatix.api.dto.ShortReview;
import dev.calsatix.api.exception.ApiFailure;
import dev.calsatix.api.mapper.EvidenceMapper;
import dev.calsatix.api.mapper.ShortReviewMapper;

import jakarta.annotation.PostConstruct;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;

@Service
public final class ShortReviewService {
  private static final Logger log = LoggerFactory.getLogger(ShortReviewService.class);
  /**
   * A capture id must be exactly 64 lowercase hex characters; requireCaptureId rejects anything
   * else before any mapper lookup.
   */
  private static final Pattern CAPTURE_ID = Pattern.compile("[0-9a-f]{64}");
  private static final int MAX_QUESTION_LENGTH = 500;
  private final ReviewModelService models;
  private final EvidenceMapper captures;
  private final ShortReviewMapper reviews;
  private final ObjectMapper json;
  private final TransactionTemplate transactions;
  /**
   * Holds the latest extraction of each running submission, keyed by request id, so progress can
   * show the segment still in flight; submit removes the entry on both success and failure.
   */
  private final Map<UUID, ShortReview.Extraction> liveExtraction = new ConcurrentHashMap<>();
  /**
   * submit picks promptVersion when the normalized question is null and questionPromptVersion
   * otherwise, and the client must echo the matching value.
   */
  private final String promptVersion, questionPromptVersion;
  private final SegmentReviews segmentReviews;
  private final String instructions, questionInstructions;
  private final int materialLimit;

  public ShortReviewService(
      ReviewModelService models,
      EvidenceMapper captures,
      ShortReviewMapper reviews,
      ObjectMapper json,
      ShortReviewClient client,
      TransactionTemplate transactions,
      @Value("${calsatix.review.version}") String version,
      @Value("${calsatix.review.instructions}") String instructions,
      @Value("${calsatix.review.question-instructions}") String questionInstructions,
      @Value("${calsatix.review.material-limit}") int materialLimit) {
    this.models = models;
    this.captures = captures;
    this.reviews = reviews;
    this.json = json;
    this.transactions = transactions;
    segmentReviews = new SegmentReviews(reviews, json, client);
    this.instructions = instructions;
    // Question instructions are the base instructions followed by the question-specific text, so a
    // change to either changes questionPromptVersion.
    this.questionInstructions = instructions + "\n" + questionInstructions;
    // Checked before the versions are derived from the limit, so a zero or negative limit fails
    // construction.
    if (materialLimit <= 0) throw new IllegalArgumentException("Material limit must be positive");
    this.materialLimit = materialLimit;
    promptVersion = versionOf(version, instructions, materialLimit);
    questionPromptVersion = versionOf(version, this.questionInstructions, materialLimit);
  }

  /**
   * Returns the version, a dash, and 16 hex digits taken from the first 8 bytes of the SHA-256 of
   * the instructions and limit joined by a newline; any edit to the instructions or limit changes
   * the suffix and makes earlier previews stale.
   */
  private static String versionOf(String version, String instructions, int materialLimit) {
    try {
      String versioned = instructions + "\n" + materialLimit;
      byte[] digest =
          MessageDigest.getInstance("SHA-256").digest(versioned.getBytes(StandardCharsets.UTF_8));
      return version + "-" + HexFormat.of().formatHex(digest, 0, 8);
    } catch (NoSuchAlgorithmException unavailable) {
      // Every Java platform is required to provide SHA-256, so this branch is not expected to run.
      throw new IllegalStateException(unavailable);
    }
  }

  /**
   * Runs once after construction; all four mapper calls share one transaction, and only the count
   * of deleted legacy reviews is returned for logging.
   */
  @PostConstruct
  public void recoverInterrupted() {
    int cleared =
        transactions.execute(
            state -> {
              reviews.deleteLegacyAttempts();
              int oldReports = reviews.deleteLegacyReviews();
              reviews.recoverInterrupted();
              reviews.recoverAttempts();
              return oldReports;
            });
    if (cleared > 0) log.info("LEGACY_REVIEWS_CLEARED jobs={}", cleared);
  }

  /**
   * A config version of 0 means no model is configured yet. Otherwise it prepares with zero
   * completed segments, no client texts and submission mode off, and keeps only the preview.
   */
  public ShortReview.Preview preview(String captureId) {
    requireCaptureId(captureId);
    var config = models.getConfig();
    if (config.version() == 0)
      throw ApiFailure.problem(
          409, "REVIEW_MODEL_NOT_CONFIGURED", "Configure a review model before preview");
    return prepare(captureId, config, 0, Map.of(), false).preview();
  }

  /**
   * Lets submit run exactly the material and plan that produced the stored preview without
   * re-reading the capture.
   */
  private record Prepared(ShortReview.Preview preview, ReviewMaterial material, ReviewSegments plan) {}

  /**
   * Shared by every capture-based path: a missing payload becomes a 404 before any parsing.
   */
  private JsonNode capture(String captureId) {
    requireCaptureId(captureId);
    EvidenceMapper.Payload payload = captures.findPayload(captureId);
    if (payload == null)
      throw ApiFailure.problem(404, "REVIEW_CAPTURE_NOT_FOUND", "Captured evidence does not exist");
    return new EvidenceCapture(captureId, payload.bytes()).readJson(json);
  }

  ReviewManifest benchmarkManifest(String captureId) {
    return ReviewManifest.read(json, capture(captureId));
  }

  /**
   * Returns the manifest segments a client still has to supply. A request id bound to another
   * capture is a 409. An existing job yields nothing unless resume is asked and the job is FAILED,
   * and completed segments are skipped. For example, with 5 segments and 2 completed, segments 3
   * to 5 are returned. Non-manifest captures return empty material.
   */
  public ShortReview.PendingMaterial pendingMaterial(
      String captureId, UUID requestId, boolean resume) {
    requireCaptureId(captureId);
    var job = reviews.job(requestId.toString());
    if (job != null && !captureId.equals(job.captureId()))
      throw ApiFailure.problem(
          409, "REVIEW_REQUEST_CONFLICT", "Request identifier belongs to another submission");
    boolean missing = job == null;
    if (!missing && (!resume || !"FAILED".equals(job.state())))
      return new ShortReview.PendingMaterial(null, null, List.of());
    JsonNode snapshot = capture(captureId);
    if (!ReviewManifest.isManifest(snapshot))
      return new ShortReview.PendingMaterial(null, null, List.of());
    ReviewManifest manifest = ReviewManifest.read(json, snapshot);
    int completed = missing ? 0 : reviews.completedSegments(requestId.toString());
    return new ShortReview.PendingMaterial(
        manifest.agent(), manifest.sessionPath(),
        manifest.segments().subList(completed, manifest.segments().size()));
  }

  /**
   * The segment is 1-based and range-checked even when selection is true; selection then returns
   * every segment instead of the one named.
   */
  public ShortReview.PendingMaterial backgroundMaterial(
      String captureId, int segment, boolean selection) {
    JsonNode snapshot = capture(captureId);
    if (!ReviewManifest.isManifest(snapshot))
      return new ShortReview.PendingMaterial(null, null, List.of());
    var manifest = ReviewManifest.read(json, snapshot);
    if (segment < 1 || segment > manifest.segments().size())
      throw ApiFailure.invalid("INVALID_REQUEST", "Invalid review segment number");
    List<List<ShortReview.ReferenceSpan>> parts =
        selection ? manifest.segments() : List.of(manifest.segments().get(segment - 1));
    return new ShortReview.PendingMaterial(manifest.agent(), manifest.sessionPath(), parts);
  }

  /**
   * Manifest captures must match this service's material limit. Their plan starts after the
   * completed segments and uses client texts, and the material evidence is the flattened plan
   * parts. Other captures derive material and plan from the snapshot with the configured limit,
   * and segment details and execution snapshot stay null.
   */
  private Prepared prepare(
      String captureId,
      ReviewModelConfig config,
      int completed,
      Map<String, String> texts,
      boolean submission) {
    JsonNode snapshot = capture(captureId);
    List<ShortReview.SegmentDetails> segmentDetails = null;
    ShortReview.ExecutionSnapshot executionSnapshot = null;
    ReviewMaterial material;
    ReviewSegments plan;
    if (ReviewManifest.isManifest(snapshot)) {
      ReviewManifest manifest = ReviewManifest.read(json, snapshot);
      if (manifest.materialLimit() != materialLimit)
        throw ApiFailure.invalid("REVIEW_INVALID_PLAN", "Material limit differs from preview");
      plan = manifest.plan(completed, texts == null ? Map.of() : texts, submission);
      segmentDetails = manifest.segmentDetails();
      executionSnapshot = manifest.executionSnapshot();
      material =
          new ReviewMaterial(
              manifest.agent(), manifest.sessionPath(),
              plan.parts().stream().flatMap(Collection::stream).toList(),
              manifest.omittedBlocks(), manifest.historyScope());
    } else {
      material = ReviewMaterial.from(snapshot);
      plan = ReviewSegments.read(snapshot, material, materialLimit);
    }
    var preview =
        new ShortReview.Preview(
            captureId,
            config.modelId(),
            config.baseUrl(),
            config.version(),
            promptVersion,
            plan.tokens(),
            material.evidence().size(),
            material.omittedBlocks(),
            plan.parts().size(),
            segmentDetails,
            questionPromptVersion,
            executionSnapshot);
    return new Prepared(preview, material, plan);
  }

  /**
   * Submits without observing per-segment extractions.
   */
  public ShortReview.Report submit(ShortReview.Submit request) {
    return submit(request, ignored -> {});
  }

  /**
   * Decides resume or replay before the prompt-version check, so an existing job is still answered
   * after the instructions change. Only new or resumed jobs reach the reserve step and the model.
   */
  public ShortReview.Report submit(
      ShortReview.Submit request, Consumer<ShortReview.Extraction> onExtraction) {
    requireCaptureId(request.captureId());
    if (request.requestId() == null
        || request.modelVersion() < 1
        || request.promptVersion() == null)
      throw ApiFailure.invalid("INVALID_REQUEST", "Review confirmation is incomplete");
    String question = normalizeQuestion(request.question());
    String expectedVersion = question == null ? promptVersion : questionPromptVersion;
    String jobInstructions = question == null ? instructions : questionInstructions;
    String requestId = request.requestId().toString();
    var existing = reviews.job(requestId);
    // Only a FAILED job with resume requested is rerun; any other existing job is replayed, which
    // checks it belongs to the same submission.
    boolean resuming = existing != null && request.resume() && "FAILED".equals(existing.state());
    if (resuming) requireSameJob(request, question, existing);
    else if (existing != null) return replay(request, question, existing);
    if (!expectedVersion.equals(request.promptVersion()))
      throw ApiFailure.problem(
          409, "REVIEW_PREVIEW_STALE", "Review instructions changed; preview again");
    // Resolves the connection for the exact model version the client confirmed, not the current
    // config.
    var connection = models.connection(request.modelVersion());
    Prepared prepared =
        prepare(
            request.captureId(), connection.config(),
            resuming ? reviews.completedSegments(requestId) : 0, request.texts(), true);
    ShortReview.Preview preview = prepared.preview();
    // Reserve stores the instructions, an input JSON holding only the question (or an empty
    // object), and the preview. A resume that does not update exactly one row, or a concurrent
    // duplicate reservation, falls back to replaying the stored job.
    try {
      if (!resuming)
        reviews.reserve(
            requestId, request.captureId(), request.modelVersion(), expectedVersion, jobInstructions,
            encode(question == null ? Map.of() : Map.of("question", question)), encode(preview));
      else if (reviews.resume(requestId) != 1) return replay(request, question, reviews.job(requestId));
    } catch (DuplicateKeyException duplicate) {
      return replay(request, question, reviews.job(requestId));
    }
    ReviewMaterial material = prepared.material();
    String usageJson = null;
    try {
      SegmentReviews.Result results =
          segmentReviews.review(
              requestId, prepared.plan(), connection, jobInstructions, question,
              segment -> {
                // Stored before the caller's consumer runs, so progress sees the segment even
                // while the consumer is still handling it.
                liveExtraction.put(request.requestId(), segment);
                onExtraction.accept(segment);
              });
      var usage = segmentReviews.usage(requestId);
      usageJson = usage == null ? null : encode(usage);
      var report =
          new ShortReview.Report(
              requestId, request.captureId(), material.agent(), material.sessionPath(),
              preview.modelId(), preview.modelVersion(), expectedVersion, Instant.now().toString(),
              preview.baseUrl(), preview.inputTokens(), preview.omittedBlocks(), usage, List.of(),
              results.evidence(), results.segments(), material.scope(), preview.segmentDetails(),
              question, results.tasks(), preview.executionSnapshot());
      // Removed before completion so progress relies on the saved checkpoints from here on.
      liveExtraction.remove(request.requestId());
      // A complete that does not update exactly one row is treated as cancelled, and that
      // exception takes the failure path below.
      if (reviews.complete(requestId, encode(report), encode(report.summary()), usageJson) != 1)
        throw SegmentReviews.cancelled();
      log.info("SHORT_REVIEW_COMPLETED fragments={}", material.evidence().size());
      return report;
    } catch (RuntimeException failure) {
      liveExtraction.remove(request.requestId());
      // Any failure that is not an ApiFailure is recorded as REVIEW_PLATFORM_ERROR.
      String code = failure instanceof ApiFailure api ? api.code() : "REVIEW_PLATFORM_ERROR";
      if (usageJson == null) {
        var usage = segmentReviews.usage(requestId);
        if (usage != null) usageJson = encode(usage);
      }
      String failedCode = reviews.fail(requestId, code, usageJson);
      log.warn("SHORT_REVIEW_FAILED code={}", failedCode);
      // If the stored code shows the job was cancelled while it failed for another reason, the
      // caller sees the cancellation.
      if ("REVIEW_CANCELLED".equals(failedCode) && !"REVIEW_CANCELLED".equals(code))
        throw SegmentReviews.cancelled();
      throw failure;
    }
  }

  /**
   * Unknown ids are a 404. A known job whose cancellation request updates no row is left as it is
   * without error.
   */
  public void cancel(UUID requestId) {
    if (reviews.requestCancellation(requestId.toString()) == 1)
      log.info("SHORT_REVIEW_CANCEL_REQUESTED id={}", requestId);
    else if (reviews.job(requestId.toString()) == null)
      throw ApiFailure.problem(404, "REVIEW_NOT_FOUND", "Review job does not exist");
  }

  /**
   * Unknown ids yield a NOT_FOUND progress value rather than an exception; the completed count
   * comes only from saved checkpoints.
   */
  public ShortReview.Progress progress(UUID requestId) {
    var job = reviews.job(requestId.toString());
    if (job == null)
      return new ShortReview.Progress(List.of(), null, "NOT_FOUND", "REVIEW_NOT_FOUND", null, null);
    var preview = decode(job.preview(), ShortReview.Preview.class);
    List<SegmentReviews.Checkpoint> saved = segmentReviews.saved(requestId.toString());
    var segments = new ArrayList<ShortReview.SegmentReview>();
    var evidence = new ArrayList<ShortReview.Evidence>();
    for (var checkpoint : saved) {
      segments.add(checkpoint.note());
      evidence.addAll(checkpoint.evidence());
    }
    // Include the in-flight segment only when it directly follows the saved checkpoints.
    var segment = liveExtraction.get(requestId);
    // For example, with 3 saved checkpoints the live extraction is shown only if it reports 3
    // completed and its first segment is number 4.
    if (segment != null
        && segment.completed() == saved.size()
        && !segment.segments().isEmpty()
        && segment.segments().getFirst().number() == saved.size() + 1) {
      segments.addAll(segment.segments());
      evidence.addAll(segment.evidence());
    }
    var extraction =
        new ShortReview.Extraction(
            saved.size(), preview.segmentCount(), segments, evidence);
    return new ShortReview.Progress(
        List.of(), extraction, job.state(), job.failureCode(),
        preview.segmentDetails(), preview.executionSnapshot());
  }

  /**
   * A blank question becomes null, meaning a plain review. The 500 limit applies after stripping
   * and counts UTF-16 chars.
   */
  private static String normalizeQuestion(String question) {
    if (question == null || question.isBlank()) return null;
    String normalized = question.strip();
    if (normalized.length() > MAX_QUESTION_LENGTH)
      throw ApiFailure.invalid("INVALID_REQUEST", "Review question is too long");
    return normalized;
  }

  /**
   * The stored question is read from the job's input JSON; textValue is null when absent, which
   * matches a plain review.
   */
  private void requireSameJob(ShortReview.Submit request, String question, ShortReviewMapper.Job job) {
    if (!(request.captureId().equals(job.captureId())
        && request.modelVersion() == job.modelVersion()
        && request.promptVersion().equals(job.promptVersion())
        && Objects.equals(question, decode(job.inputJson(), JsonNode.class).path("question").textValue())))
      throw ApiFailure.problem(
          409, "REVIEW_REQUEST_CONFLICT", "Request identifier belongs to another submission");
  }

  /**
   * COMPLETE returns the stored report, PENDING and CANCELLING are 409 in progress, and any other
   * state is a 409 carrying the stored failure code.
   */
  private ShortReview.Report replay(ShortReview.Submit request, String question, ShortReviewMapper.Job job) {
    requireSameJob(request, question, job);
    return switch (job.state()) {
      case "COMPLETE" -> report(request.requestId());
      case "PENDING", "CANCELLING" ->
          throw ApiFailure.problem(409, "REVIEW_IN_PROGRESS", "Review already in progress");
      default ->
          throw ApiFailure.problem(
              409, job.failureCode(), "Previous attempt failed; start a new review to retry");
    };
  }

  public ShortReview.Report report(UUID requestId) {
    String stored = reviews.report(requestId.toString());
    if (stored == null)
      throw ApiFailure.problem(404, "REVIEW_NOT_FOUND", "Report does not exist");
    return decode(stored, ShortReview.Report.class);
  }

  public List<ShortReview.Summary> history(
      String agent, String sessionPath, int limit, int offset) {
    // Pages hold 1 to 100 rows, and agent and session path must be given together or not at all.
    if (limit < 1 || limit > 100 || offset < 0)
      throw ApiFailure.invalid("INVALID_REQUEST", "Invalid history page");
    if ((agent == null) != (sessionPath == null))
      throw ApiFailure.invalid("INVALID_REQUEST", "Incomplete session filter");
    // Filters are passed JSON-encoded, so a session path reaches the mapper as a quoted JSON
    // string, and session path precedes agent.
    return reviews
        .history(
            sessionPath == null ? null : encode(sessionPath),
            agent == null ? null : encode(agent), limit, offset)
        .stream().map(row -> decode(row, ShortReview.Summary.class)).toList();
  }

  private String encode(Object value) {
    try {
      return json.writeValueAsString(value);
    } catch (JsonProcessingException failure) {
      throw new IllegalStateException("Review serialization failed", failure);
    }
  }

  /**
   * Used for every stored JSON value, not only reports; parse failures surface as
   * IllegalStateException.
   */
  private <T> T decode(String value, Class<T> type) {
    try {
      return json.readValue(value, type);
    } catch (JsonProcessingException failure) {
      throw new IllegalStateException("Stored report is invalid", failure);
    }
  }

  private static void requireCaptureId(String id) {
    if (id == null || !CAPTURE_ID.matcher(id).matches())
      throw ApiFailure.invalid("INVALID_REQUEST", "Invalid capture identifier");
  }
}
