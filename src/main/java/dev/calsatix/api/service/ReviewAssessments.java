/*
 * Validates a model's review reply: payload extracts one JSON object from the text, optionally
 * inside a single Markdown code fence, and validate walks its assessments array. The first item is
 * the outcome assessment, whose allowed dimension and rating depend on whether the review is
 * focused; later items must name one of three fixed dimensions and carry no rating. Every item
 * needs a non-blank comment and evidence identifiers drawn from the set that was sent, and any
 * violation raises the same 502 failure.
 */
package dev.calsatix.api.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import dev.calsatix.api.dto.ShortReview;
import dev.calsatix.api.exception.ApiFailure;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Parses and validates a model's JSON assessments and their evidence citations. */
final class ReviewAssessments {
  /**
   * Dimensions allowed for non-outcome items, which must leave rating empty.
   */
  private static final Set<String> DIMENSIONS = Set.of("选择", "执行", "调整");
  /**
   * Ratings allowed for an unfocused outcome item; "证据不足" also permits an empty evidence list.
   */
  private static final Set<String> OUTCOME_RATINGS = Set.of("已达成", "部分达成", "未达成", "证据不足");

  static List<ShortReview.Assessment> validate(
      ObjectMapper json, String text, Set<String> sent, boolean focused) {
    // A missing assessments field yields a missing node, which fails the array check in validate.
    return validate(payload(json, text).path("assessments"), sent, focused);
  }

  static JsonNode payload(ObjectMapper json, String text) {
    try {
      JsonNode root =
          json.reader()
              .with(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
              .with(DeserializationFeature.FAIL_ON_READING_DUP_TREE_KEY)
              .readTree(jsonPayload(text));
      // A bare array or scalar reply is rejected; the reply must be an object.
      if (root == null || !root.isObject()) throw invalidOutput();
      return root;
    } catch (JsonProcessingException failure) {
      throw invalidOutput();
    }
  }

  static List<ShortReview.Assessment> validate(
      JsonNode items, Set<String> sent, boolean focused) {
    var result = new ArrayList<ShortReview.Assessment>();
    // An empty array is rejected, so every result holds at least the outcome item.
    if (!items.isArray() || items.isEmpty()) throw invalidOutput();
    // The first item is the outcome assessment.
    for (JsonNode item : items) result.add(validateItem(item, sent, result.isEmpty(), focused));
    return List.copyOf(result);
  }

  private static String jsonPayload(String response) {
    String trimmed = response.strip();
    // Unfenced replies are returned unstripped; Jackson skips the surrounding whitespace.
    if (!trimmed.startsWith("```")) return response;
    int firstLineEnd = trimmed.indexOf('\n');
    int lastLineStart = trimmed.lastIndexOf('\n');
    // With one line both indexes are equal (both -1 with no newline), so a fence needs an opening
    // line, content and a closing line of exactly ```; for example ```json, newline, {...},
    // newline, ``` yields {...}.
    if (firstLineEnd == lastLineStart
        || !"```".equals(trimmed.substring(lastLineStart + 1))) {
      throw invalidOutput();
    }
    // Only ``` or ```json may open the fence; other language tags are rejected.
    String opening = trimmed.substring(0, firstLineEnd).stripTrailing();
    if (!"```".equals(opening) && !"```json".equals(opening)) throw invalidOutput();
    return trimmed.substring(firstLineEnd + 1, lastLineStart);
  }

  static ShortReview.Assessment validateItem(
      JsonNode item, Set<String> sent, boolean outcome, boolean focused) {
    // asText("") turns a missing field into an empty string, which validDimension treats as no
    // rating.
    String dimension = item.path("dimension").asText("");
    String rating = item.path("rating").asText("");
    // textValue is null for non-string nodes, so a numeric or missing comment fails the check
    // below.
    String comment = item.path("comment").textValue();
    if (!validDimension(dimension, rating, outcome, focused)) throw invalidOutput();
    if (comment == null || comment.isBlank()) throw invalidOutput();
    return new ShortReview.Assessment(
        dimension,
        rating,
        comment,
        references(item.path("evidenceIds"), sent, "证据不足".equals(rating)));
  }

  static List<String> references(
      JsonNode ids, Set<String> sent, boolean allowEmpty) {
    // Must be an array, and may be empty only when allowEmpty, which validateItem sets for rating
    // "证据不足".
    if (!ids.isArray() || (ids.isEmpty() && !allowEmpty)) throw invalidOutput();
    var refs = new LinkedHashSet<String>();
    for (JsonNode ref : ids) {
      // Each citation must be a string from the sent set and appear once; the LinkedHashSet keeps
      // first-seen order.
      if (!ref.isTextual() || !sent.contains(ref.textValue()) || !refs.add(ref.textValue())) {
        throw invalidOutput();
      }
    }
    return List.copyOf(refs);
  }

  static boolean validOutcome(String rating) {
    // Null-safe membership test for outcome ratings.
    return rating != null && OUTCOME_RATINGS.contains(rating);
  }

  private static boolean validDimension(
      String dimension, String rating, boolean outcome, boolean focused) {
    if (!outcome) return DIMENSIONS.contains(dimension) && rating.isEmpty();
    // Focused outcome needs dimension "原因分析" with an empty or "证据不足" rating; unfocused needs
    // "任务结果" with any outcome rating.
    if (focused) {
      return "原因分析".equals(dimension)
          && (rating.isEmpty() || "证据不足".equals(rating));
    }
    return "任务结果".equals(dimension) && OUTCOME_RATINGS.contains(rating);
  }

  /**
   * The 502 status treats every rejection here as a bad upstream response.
   */
  static ApiFailure invalidOutput() {
    return ApiFailure.problem(
        502, "REVIEW_INVALID_OUTPUT", "Incomplete review, invalid rating or unresolvable evidence citation");
  }
}
