/*
 * Validates and stores benchmark comparisons, each pairing a baseline and a candidate side, plus a
 * separate review record of judgments and task pairings kept under the same identifier. save
 * checks field shapes, then looks up the identifier so an identical resubmission returns early.
 * For a new identifier it verifies each side against its capture manifest from ShortReviewService
 * and inserts the JSON body; a racing insert is settled by comparing bodies. review and saveReview
 * read and replace the review JSON, and recent pages through stored comparisons, all through the
 * shared ObjectMapper.
 */
package dev.calsatix.api.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import dev.calsatix.api.dto.BenchmarkComparison;
import dev.calsatix.api.dto.ShortReview;
import dev.calsatix.api.exception.ApiFailure;
import dev.calsatix.api.mapper.BenchmarkMapper;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Service;

/** Saves benchmark comparisons, retries idempotently, and persists only allowlisted judgments. */
@Service
public class BenchmarkService {
  private static final Logger log = LoggerFactory.getLogger(BenchmarkService.class);
  /**
   * Exactly 64 lowercase hex characters, the form EvidenceCapture.sha256 produces; both captureId
   * and digest on each side must match it.
   */
  private static final Pattern DIGEST = Pattern.compile("[0-9a-f]{64}");
  /**
   * Accepts T, a number, a dot and a number, each number without a leading zero and at most nine
   * digits: T12.3 matches, T0.1 and T1.05 do not.
   */
  private static final Pattern TASK_ID = Pattern.compile("T[1-9]\\d{0,8}\\.[1-9]\\d{0,8}");
  /**
   * Allowed comparability values for a review; review() reports automatic when no review is
   * stored.
   */
  private static final Set<String> COMPARABILITY = Set.of("automatic", "comparable", "different");
  /**
   * The only verdicts a judgment entry may carry.
   */
  private static final Set<String> VERDICTS = Set.of("avoidable", "reasonable", "insufficient");

  private final BenchmarkMapper comparisons;
  private final ShortReviewService reviews;
  private final ObjectMapper json;

  public BenchmarkService(
      BenchmarkMapper comparisons, ShortReviewService reviews, ObjectMapper json) {
    this.comparisons = comparisons;
    this.reviews = reviews;
    this.json = json;
  }

  /** Returns a page of saved comparisons. */
  public List<BenchmarkComparison> recent(int offset, int limit) {
    // Rejects page sizes outside 1 to 30 and negative offsets before any query runs.
    if (limit < 1 || limit > 30 || offset < 0) {
      throw ApiFailure.invalid("INVALID_REQUEST", "Invalid comparison history page");
    }
    // Each stored row is JSON; read turns a malformed row into IllegalStateException instead of
    // skipping it.
    return comparisons.recent(limit, offset).stream()
        .map(value -> read(value, BenchmarkComparison.class))
        .toList();
  }

  /** Saves one pair or returns the identical saved pair for the same identifier. */
  public BenchmarkComparison save(BenchmarkComparison comparison) {
    // Top-level fields are checked first so a null identifier never reaches toString below.
    if (comparison.id() == null
        || comparison.modelVersion() < 1
        || comparison.metricsVersion() < 1
        || comparison.promptVersion() == null
        || comparison.promptVersion().length() > 100) {
      throw invalid();
    }
    BenchmarkComparison.Side baseline = comparison.baseline();
    BenchmarkComparison.Side candidate = comparison.candidate();
    // Both sides are validated before the equality check below, which dereferences path and
    // requestId.
    validate(baseline);
    validate(candidate);
    // A comparison must pair two distinct sessions, so a shared path or shared request identifier
    // is rejected.
    if (baseline.path().equals(candidate.path())
        || baseline.requestId().equals(candidate.requestId())) {
      throw invalid();
    }
    String id = comparison.id().toString();
    // The lookup precedes checkCapture so resubmitting a saved comparison is answered from storage
    // without consulting the review service again.
    String existing = comparisons.find(id);
    if (existing != null) {
      return retry(comparison, existing);
    }
    // Only new identifiers reach these manifest lookups; each side must agree with its capture.
    checkCapture(baseline);
    checkCapture(candidate);
    try {
      comparisons.insert(id, json.writeValueAsString(comparison));
      log.info("BENCHMARK_COMPARISON_SAVED");
      return comparison;
    } catch (DuplicateKeyException duplicate) {
      return retry(comparison, comparisons.find(id));
    } catch (JsonProcessingException failure) {
      throw new IllegalStateException("Cannot encode benchmark comparison", failure);
    }
  }

  /** Returns saved judgments, or the neutral automatic state. */
  public BenchmarkComparison.Review review(UUID id) {
    // A stored review wins; otherwise the comparison must exist or a 404 follows, and an existing
    // comparison without a review reports automatic with no judgments.
    String key = id.toString();
    String value = comparisons.review(key);
    if (value != null) {
      return read(value, BenchmarkComparison.Review.class);
    }
    if (comparisons.find(key) == null) {
      throw notFound();
    }
    return new BenchmarkComparison.Review("automatic", Map.of());
  }

  /** Replaces saved judgments after validating their keys, verdicts and task pairs. */
  public BenchmarkComparison.Review saveReview(UUID id, BenchmarkComparison.Review review) {
    // Comparability must be allowlisted and judgments non-null with at most 2000 entries, each key
    // non-null, at most 256 characters and prefixed baseline: or candidate:, each value an allowed
    // verdict.
    if (review.comparability() == null
        || !COMPARABILITY.contains(review.comparability())
        || review.judgments() == null
        || review.judgments().size() > 2000
        || review.judgments().entrySet().stream()
            .anyMatch(
                entry ->
                    entry.getKey() == null
                        || entry.getKey().length() > 256
                        || (!entry.getKey().startsWith("baseline:")
                                && !entry.getKey().startsWith("candidate:"))
                            || entry.getValue() == null || !VERDICTS.contains(entry.getValue()))) {
      throw invalid();
    }
    // taskPairs is optional; null skips validation and is serialized as given.
    if (review.taskPairs() != null) {
      validateTaskPairs(review.taskPairs());
    }
    try {
      // The mapper reports how many rows it updated; anything but 1 is answered as a missing
      // comparison.
      if (comparisons.saveReview(id.toString(), json.writeValueAsString(review)) != 1) {
        throw notFound();
      }
      log.debug("BENCHMARK_REVIEW_SAVED");
      return review;
    } catch (JsonProcessingException failure) {
      throw new IllegalStateException("Cannot encode benchmark review", failure);
    }
  }

  /**
   * Every key must be a task identifier; each non-empty value must also be one and may appear only
   * once, while an empty value passes repeatedly without pattern or uniqueness checks.
   */
  private static void validateTaskPairs(Map<String, String> pairs) {
    if (pairs.size() > 2000) {
      throw invalid();
    }
    // Collects candidate identifiers already seen, so add returning false flags a candidate
    // claimed by two keys.
    var candidates = new HashSet<String>();
    for (var pair : pairs.entrySet()) {
      String candidate = pair.getValue();
      if (pair.getKey() == null
          || !TASK_ID.matcher(pair.getKey()).matches()
          || candidate == null
          || (!candidate.isEmpty()
              && (!TASK_ID.matcher(candidate).matches() || !candidates.add(candidate)))) {
        throw invalid();
      }
    }
  }

  /**
   * Requires agent codex or claude, a non-blank path and a title of at most 4096 characters,
   * firstRound at least 1 and lastRound not below it (3 to 3 passes, 4 to 2 fails), a request
   * identifier, and digest-shaped captureId and digest.
   */
  private static void validate(BenchmarkComparison.Side side) {
    if (side == null
        || !("codex".equals(side.agent()) || "claude".equals(side.agent()))
        || side.path() == null
        || side.path().isBlank()
        || side.path().length() > 4096
        || side.title() == null
        || side.title().length() > 4096
        || side.firstRound() < 1
        || side.lastRound() < side.firstRound()
        || side.requestId() == null
        || side.captureId() == null
        || !DIGEST.matcher(side.captureId()).matches()
        || side.digest() == null
        || !DIGEST.matcher(side.digest()).matches()) {
      throw invalid();
    }
  }

  /**
   * Loads the manifest for the side's captureId and requires its agent, session path, scope rounds
   * and title to equal what the side claims; a manifest without a history scope is rejected.
   */
  private void checkCapture(BenchmarkComparison.Side side) {
    ReviewManifest capture = reviews.benchmarkManifest(side.captureId());
    ShortReview.Scope scope = capture.historyScope();
    if (!capture.agent().equals(side.agent())
        || !capture.sessionPath().equals(side.path())
        || scope == null
        || scope.firstRound() != side.firstRound()
        || scope.lastRound() != side.lastRound()
        || !scope.title().equals(side.title())) {
      throw invalid();
    }
  }

  /**
   * existing is null when the row behind DuplicateKeyException can no longer be found, which also
   * ends in the conflict; otherwise the request must equal the deserialized stored body.
   */
  private BenchmarkComparison retry(BenchmarkComparison requested, String existing) {
    if (existing != null && requested.equals(read(existing, BenchmarkComparison.class))) {
      return requested;
    }
    // Retrying an identifier must never overwrite a saved comparison with another body.
    throw ApiFailure.problem(
        409,
        "BENCHMARK_CONFLICT",
        "Comparison identifier already belongs to another submission");
  }

  /**
   * Shared decoder for stored comparisons and reviews; a parse failure becomes
   * IllegalStateException rather than a client error.
   */
  private <T> T read(String value, Class<T> type) {
    try {
      return json.readValue(value, type);
    } catch (JsonProcessingException failure) {
      throw new IllegalStateException("Cannot read benchmark comparison", failure);
    }
  }

  private static ApiFailure invalid() {
    return ApiFailure.invalid(
        "BENCHMARK_INVALID_SELECTION", "Invalid benchmark comparison selections");
  }

  private static ApiFailure notFound() {
    return ApiFailure.problem(404, "BENCHMARK_NOT_FOUND", "Comparison does not exist");
  }
}
