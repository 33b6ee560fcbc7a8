/*
 * Drives short reviews through the HTTP API against the local model server. It covers previews,
 * handing out material, full and question reviews, the NDJSON stream, cancelling and resuming, the
 * history of one session, and recovery after a stopped process. Each test starts from a freshly
 * imported copy of the standard session under a random path. Its preview supplies the model and
 * prompt versions that every submit sends back.
 */
package dev.calsatix.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import dev.calsatix.api.mapper.ShortReviewMapper;
import dev.calsatix.api.service.ShortReviewService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class ShortReviewTest extends LocalApiTestSupport {
  /**
   * The expected name of the first assessment dimension in a task review.
   */
  private static final String OUTCOME = "任务结果";

  /**
   * Used directly by the recovery test to reserve rows and run recovery without a restart.
   */
  @Autowired ShortReviewService service;
  @Autowired ShortReviewMapper reviews;
  private String sessionPath;
  private Manifests.Capture capture;
  private JsonNode preview;

  @BeforeEach
  void importAndPreview() {
    configureModel();
    // A random session path keeps each test's history apart from the others in the shared data
    // dir.
    sessionPath = "/sessions/" + UUID.randomUUID() + ".jsonl";
    capture = importSession(sessionPath, "Login work");
    preview = post("/api/reviews/preview", Map.of("captureId", capture.id())).tree();
  }

  @Test
  void previewsAnImportedManifest() {
    assertEquals(capture.id(), preview.path("captureId").asText());
    assertEquals(MODEL_URL, preview.path("baseUrl").asText());
    assertEquals(get("/v1/review-model/config").tree().path("version"), preview.path("modelVersion"));
    // Two segments and five evidence blocks, the 3 plus 2 blocks of SESSION; the question prompt
    // has a version of its own.
    assertEquals(2, preview.path("segmentCount").asInt());
    assertEquals(5, preview.path("evidenceCount").asInt());
    assertEquals(capture.manifest().path("inputTokens"), preview.path("inputTokens"));
    assertTrue(preview.path("promptVersion").asText().startsWith("v1-"));
    assertFalse(preview.path("promptVersion").equals(preview.path("questionPromptVersion")));

    // Same session and text but a different materialLimit, which changes the capture id. It is
    // imported without checking the status, and then the preview refuses the plan.
    var otherLimit = Manifests.capture("codex", sessionPath, "Login work", Manifests.SESSION);
    otherLimit.manifest().put("materialLimit", Manifests.MATERIAL_LIMIT + 1);
    postSnapshot(otherLimit.id(), otherLimit.payload());
    assertEquals("REVIEW_INVALID_PLAN", post("/api/reviews/preview", Map.of("captureId", otherLimit.id())).code());
    var missing = post("/api/reviews/preview", Map.of("captureId", "a".repeat(64)));
    assertEquals(404, missing.status());
    assertEquals("REVIEW_CAPTURE_NOT_FOUND", missing.code());
  }

  @Test
  void handsOutPendingAndBackgroundMaterial() {
    var requestId = UUID.randomUUID();
    // A fresh request with resume=false gets every segment, with the span ids grouped per segment.
    var pending = material(requestId, false);
    assertEquals(sessionPath, pending.path("sessionPath").asText());
    assertEquals(List.of(List.of("M1.B1", "M2.B1", "M3.B1"), List.of("M4.B1", "M5.B1")), ids(pending));

    // segment is one-based. A value of 2 gives only the last segment, 3 is out of range, and
    // selection=true with segment 1 returns both segments.
    String background = "/api/reviews/background?captureId=" + capture.id() + "&segment=";
    assertEquals(List.of(List.of("M4.B1", "M5.B1")), ids(get(background + 2).tree()));
    assertEquals(2, get(background + 1 + "&selection=true").tree().path("segments").size());
    assertEquals(400, get(background + 3).status());

    assertEquals(200, post("/api/reviews", submit(requestId, capture.texts(), null, false)).status());
    // Once the request has finished, its material is empty.
    assertEquals(0, material(requestId, false).path("segments").size());
    // Reusing the same request id with a different capture is a conflict.
    var other = importSession(sessionPath + ".other", "Other");
    var conflict = get("/api/reviews/material?captureId=" + other.id() + "&requestId=" + requestId + "&resume=false");
    assertEquals(409, conflict.status());
    assertEquals("REVIEW_REQUEST_CONFLICT", conflict.code());
  }

  @Test
  void reviewsSegmentBySegmentCarryingTasksAndReplaysAFinishedRequest() {
    var requestId = UUID.randomUUID();
    var answer = post("/api/reviews", submit(requestId, capture.texts(), null, false));
    assertEquals(200, answer.status(), answer.body());
    var report = answer.tree();
    assertEquals(2, report.path("segments").size());
    // The first segment's assessments start with OUTCOME and its rating, followed by three more
    // dimensions in a fixed order.
    var first = report.path("segments").get(0).path("assessments");
    assertEquals(OUTCOME, first.get(0).path("dimension").asText());
    assertEquals("部分达成", first.get(0).path("rating").asText());
    assertEquals(List.of("选择", "执行", "调整"), List.of(
        first.get(1).path("dimension").asText(), first.get(2).path("dimension").asText(),
        first.get(3).path("dimension").asText()));
    // The task of segment 1 goes on in segment 2 and gathers its evidence; segment 2 adds its own.
    var tasks = report.path("tasks");
    assertEquals(2, tasks.size());
    assertEquals("T1.1", tasks.get(0).path("id").asText());
    assertEquals("M1.B1", tasks.get(0).path("goalEvidenceId").asText());
    assertTrue(tasks.get(0).path("evidenceIds").toString().contains("M4.B1"));
    // The second task's goal is the last block. Evidence in the report carries no text field, and
    // the usage total comes back above zero.
    assertEquals("M5.B1", tasks.get(1).path("goalEvidenceId").asText());
    assertFalse(report.path("evidence").get(0).has("text"));
    assertTrue(report.path("usage").path("totalTokens").asInt() > 0);

    // Resending the same request replays the saved body exactly, and the same id sent with a
    // question is a conflict.
    assertEquals(answer.body(), post("/api/reviews", submit(requestId, capture.texts(), null, false)).body());
    var asked = post("/api/reviews", submit(requestId, capture.texts(), "Why?", false));
    assertEquals("REVIEW_REQUEST_CONFLICT", asked.code());
    // A promptVersion that does not match the preview is stale even under a new request id.
    var stale = submit(UUID.randomUUID(), capture.texts(), null, false);
    stale.put("promptVersion", "v1-0000000000000000");
    assertEquals("REVIEW_PREVIEW_STALE", post("/api/reviews", stale).code());
    // Changing one span's text so that it no longer matches the manifest hash gives a 400
    // mismatch.
    var texts = new HashMap<>(capture.texts());
    texts.put("M2.B1", "Bash\nnpm run build");
    var mismatch = post("/api/reviews", submit(UUID.randomUUID(), texts, null, false));
    assertEquals(400, mismatch.status());
    assertEquals("REVIEW_MATERIAL_MISMATCH", mismatch.code());
  }

  @Test
  void reviewsAQuestionWithACauseAnalysisAndNoTasks() {
    // The question is stored trimmed, its first assessment uses a dimension other than OUTCOME,
    // and the report has no tasks field.
    var report = post("/api/reviews", submit(UUID.randomUUID(), capture.texts(), " Why did the test fail? ", false));
    assertEquals(200, report.status(), report.body());
    assertEquals("Why did the test fail?", report.tree().path("question").asText());
    assertEquals("原因分析", report.tree().path("segments").get(0).path("assessments").get(0).path("dimension").asText());
    assertFalse(report.tree().has("tasks"));
  }

  @Test
  void streamsExtractionEventsThenOneCompletedLine() {
    var requestId = UUID.randomUUID();
    var stream = post("/api/reviews/stream", submit(requestId, capture.texts(), null, false));
    // The stream is NDJSON. Every line before the last is an extraction event, the second-to-last
    // reports 2 completed, and the last names the request id.
    assertEquals("application/x-ndjson;charset=UTF-8", stream.headers().firstValue("Content-Type").orElseThrow());
    var lines = stream.body().strip().lines().toList();
    assertTrue(lines.size() > 3);
    lines.subList(0, lines.size() - 1).forEach(line -> assertTrue(line.startsWith("{\"extraction\":"), line));
    assertTrue(lines.get(lines.size() - 2).contains("\"completed\":2"));
    assertEquals("{\"completed\":\"" + requestId + "\"}", lines.getLast());

    var stale = submit(UUID.randomUUID(), capture.texts(), null, false);
    // A modelVersion 100 above the preview's is stale, and the stream body then holds one error
    // line.
    stale.put("modelVersion", preview.path("modelVersion").asLong() + 100);
    assertEquals("{\"error\":\"REVIEW_PREVIEW_STALE\"}", post("/api/reviews/stream", stale).body().strip());
  }

  @Test
  void followsAndCancelsARunningReviewThenResumesIt() throws Exception {
    var requestId = UUID.randomUUID();
    // The review runs on another thread so the test can watch it. Polling stops once progress
    // reads PENDING, after at most 2000 tries of 5 ms each.
    var running = CompletableFuture.supplyAsync(() -> post("/api/reviews", submit(requestId, capture.texts(), null, false)));
    for (int wait = 0; wait < 2000 && !"PENDING".equals(progress(requestId).path("state").asText()); wait++) {
      Thread.sleep(5);
    }
    // Cancelling returns 204 and the waiting call ends with REVIEW_CANCELLED. Progress then shows
    // FAILED, with both segments in the extraction total.
    assertEquals(204, post("/api/reviews/" + requestId + "/cancel", Map.of()).status());
    assertEquals("REVIEW_CANCELLED", running.get().code());
    var cancelled = progress(requestId);
    assertEquals("FAILED", cancelled.path("state").asText());
    assertEquals("REVIEW_CANCELLED", cancelled.path("failureCode").asText());
    assertEquals(2, cancelled.path("extraction").path("total").asInt());

    // A resume sends only the segments that have no checkpoint yet.
    var remaining = material(requestId, true);
    // Only the ids still handed out are submitted, with their texts. The last block M5.B1 is among
    // them, and the finished report still has both segments.
    var texts = new LinkedHashMap<String, String>();
    ids(remaining).stream().flatMap(List::stream).forEach(id -> texts.put(id, capture.texts().get(id)));
    assertTrue(texts.containsKey("M5.B1"));
    var resumed = post("/api/reviews", submit(requestId, texts, null, true));
    assertEquals(200, resumed.status(), resumed.body());
    assertEquals(2, resumed.tree().path("segments").size());
    var done = progress(requestId);
    assertEquals("COMPLETE", done.path("state").asText());
    assertEquals(2, done.path("extraction").path("completed").asInt());

    // An unknown id reads as NOT_FOUND progress, but cancelling one gives a 404.
    assertEquals("NOT_FOUND", progress(UUID.randomUUID()).path("state").asText());
    assertEquals(404, post("/api/reviews/" + UUID.randomUUID() + "/cancel", Map.of()).status());
  }

  @Test
  void readsReportsAndTheHistoryOfOneSession() {
    // Two reviews of this session are followed by one of another session. The preview is fetched
    // again for the other capture, and that submit is built inline without a question or resume.
    var older = post("/api/reviews", submit(UUID.randomUUID(), capture.texts(), null, false)).tree();
    var newer = post("/api/reviews", submit(UUID.randomUUID(), capture.texts(), null, false)).tree();
    var otherSession = importSession(sessionPath + ".other", "Other");
    preview = post("/api/reviews/preview", Map.of("captureId", otherSession.id())).tree();
    var elsewhere = post("/api/reviews", Map.of(
        "captureId", otherSession.id(), "modelVersion", preview.path("modelVersion"),
        "promptVersion", preview.path("promptVersion"), "requestId", UUID.randomUUID(),
        "texts", otherSession.texts())).tree();

    assertEquals(newer, get("/api/reviews/" + newer.path("id").asText()).tree());
    assertEquals("REVIEW_NOT_FOUND", get("/api/reviews/" + UUID.randomUUID()).code());
    String filter = "/api/reviews?agent=codex&sessionPath=" + sessionPath;
    // The history for an agent and session path lists the newest first and pages by limit and
    // offset; another agent gives an empty list.
    assertEquals(List.of(newer.path("id").asText(), older.path("id").asText()), get(filter).ids());
    assertEquals(List.of(older.path("id").asText()), get(filter + "&limit=1&offset=1").ids());
    assertEquals(List.of(), get("/api/reviews?agent=claude&sessionPath=" + sessionPath).ids());
    assertTrue(get("/api/reviews?limit=100").ids().contains(elsewhere.path("id").asText()));
    // An agent without a sessionPath is refused, and so is a limit over 100.
    assertEquals(400, get("/api/reviews?agent=codex").status());
    assertEquals(400, get("/api/reviews?limit=101").status());

    // A review that a saved benchmark compares leaves the history.
    var comparison = Map.of("id", UUID.randomUUID(), "modelVersion", 1, "promptVersion", "v1", "metricsVersion", 1,
        "baseline", side(sessionPath, "Login work", capture.id(), older),
        "candidate", side(sessionPath + ".other", "Other", otherSession.id(), elsewhere));
    assertEquals(200, post("/api/benchmarks", comparison).status());
    assertEquals(List.of(newer.path("id").asText()), get(filter).ids());
  }

  @Test
  void recoversReviewsLeftRunningByAStoppedProcess() {
    String interrupted = UUID.randomUUID().toString();
    String cancelling = UUID.randomUUID().toString();
    // Two requests are reserved straight through the mapper, as if a process had stopped
    // mid-review, and one of them is also marked for cancellation.
    for (var id : List.of(interrupted, cancelling)) {
      reviews.reserve(id, capture.id(), preview.path("modelVersion").asLong(),
          preview.path("promptVersion").asText(), "instructions", "{}", preview.toString());
    }
    reviews.requestCancellation(cancelling);
    // recoverInterrupted fails both: the plain one as REVIEW_INTERRUPTED and the one with a
    // cancellation request as REVIEW_CANCELLED.
    service.recoverInterrupted();
    assertEquals("REVIEW_INTERRUPTED", progress(UUID.fromString(interrupted)).path("failureCode").asText());
    assertEquals("REVIEW_CANCELLED", progress(UUID.fromString(cancelling)).path("failureCode").asText());
    assertEquals("FAILED", progress(UUID.fromString(cancelling)).path("state").asText());
  }

  private Map<String, Object> submit(UUID requestId, Map<String, String> texts, String question, boolean resume) {
    var body = new HashMap<String, Object>();
    body.put("captureId", capture.id());
    body.put("modelVersion", preview.path("modelVersion").asLong());
    // The question prompt version is sent whenever a question is given, and a null question is
    // still put in the body.
    body.put("promptVersion", preview.path(question == null ? "promptVersion" : "questionPromptVersion").asText());
    body.put("requestId", requestId);
    body.put("resume", resume);
    body.put("texts", texts);
    body.put("question", question);
    return body;
  }

  private JsonNode material(UUID requestId, boolean resume) {
    return get("/api/reviews/material?captureId=" + capture.id() + "&requestId=" + requestId + "&resume=" + resume).tree();
  }

  private JsonNode progress(UUID requestId) {
    return get("/api/reviews/" + requestId + "/progress").tree();
  }

  /**
   * Collects the span ids of each segment in order, one list per segment.
   */
  private static List<List<String>> ids(JsonNode material) {
    var segments = new ArrayList<List<String>>();
    material.path("segments").forEach(segment ->
        segments.add(segment.findValuesAsText("id")));
    return segments;
  }

  /**
   * The requestId is the id of the given report, which ties this side to that review.
   */
  private static Map<String, Object> side(String path, String title, String captureId, JsonNode report) {
    return Map.of("agent", "codex", "path", path, "title", title, "firstRound", 1, "lastRound", 2,
        "digest", captureId, "captureId", captureId, "requestId", report.path("id").asText());
  }
}
