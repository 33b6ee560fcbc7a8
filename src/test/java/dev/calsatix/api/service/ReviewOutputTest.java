package dev.calsatix.api.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import dev.calsatix.api.dto.ShortReview;
import dev.calsatix.api.exception.ApiFailure;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The rules that a model's answer must pass before a segment is checkpointed. */
class ReviewOutputTest {
  private static final String OUTCOME = "{\"dimension\":\"任务结果\",\"rating\":\"已达成\",\"comment\":\"Done\",\"evidenceIds\":[\"M1.B1\"]}";
  private static final String CHOICE = "{\"dimension\":\"选择\",\"rating\":\"\",\"comment\":\"Fine\",\"evidenceIds\":[\"M2.B1\"]}";
  private static final Set<String> SENT = Set.of("M1.B1", "M2.B1");
  private final ObjectMapper json = new ObjectMapper();

  @Test
  void acceptsAnOutcomeThenDimensionsCitingEvidenceThatWasSent() {
    var items = ReviewAssessments.validate(json, "```json\n{\"assessments\":[" + OUTCOME + "," + CHOICE + "]}\n```", SENT, false);
    assertEquals(List.of("任务结果", "选择"), items.stream().map(ShortReview.Assessment::dimension).toList());
    ReviewAssessments.validate(json, "{\"assessments\":[" + OUTCOME.replace("已达成", "证据不足").replace("\"M1.B1\"", "") + "]}", SENT, false);
    ReviewAssessments.validate(json, "{\"assessments\":[" + OUTCOME.replace("任务结果", "原因分析").replace("已达成", "") + "]}", SENT, true);

    assertInvalidOutput("{\"assessments\":[" + CHOICE + "," + OUTCOME + "]}", false);
    assertInvalidOutput("{\"assessments\":[" + OUTCOME.replace("已达成", "很好") + "]}", false);
    assertInvalidOutput("{\"assessments\":[" + OUTCOME + "," + CHOICE.replace("\"\"", "\"已达成\"") + "]}", false);
    assertInvalidOutput("{\"assessments\":[" + OUTCOME.replace("M1.B1", "M9.B1") + "]}", false);
    assertInvalidOutput("{\"assessments\":[" + OUTCOME.replace("\"M1.B1\"", "\"M1.B1\",\"M1.B1\"") + "]}", false);
    assertInvalidOutput("{\"assessments\":[" + OUTCOME.replace("\"M1.B1\"", "") + "]}", false);
    assertInvalidOutput("{\"assessments\":[" + OUTCOME + "]}", true);
    assertInvalidOutput("```python\n{\"assessments\":[" + OUTCOME + "]}\n```", false);
    assertInvalidOutput("{\"assessments\":[" + OUTCOME + "]} and more", false);
    assertInvalidOutput("{\"assessments\":[],\"assessments\":[" + OUTCOME + "]}", false);
  }

  @Test
  void readsTasksThatContinueAnOfferedTaskOrStartFromAUserGoal() throws Exception {
    var part = List.of(
        new ShortReview.Evidence("M1.B1", 0, 0, "Add logout", "selected · user · text"),
        new ShortReview.Evidence("M2.B1", 1, 0, "Done", "selected · assistant · text"));
    var known = Map.of("T1.1", new ShortReview.TaskResult(
        "T1.1", "Login", "Add login", "部分达成", "Started", "M0.B1", List.of("M0.B1")));
    String continued = "{\"taskId\":\"T1.1\",\"title\":\"Login\",\"requirement\":\"Add login\",\"rating\":\"已达成\","
        + "\"comment\":\"Finished\",\"goalEvidenceId\":\"M2.B1\",\"evidenceIds\":[\"M2.B1\"]}";
    String started = "{\"title\":\"Logout\",\"requirement\":\"Add logout\",\"rating\":\"未达成\","
        + "\"comment\":\"Not yet\",\"goalEvidenceId\":\"M1.B1\",\"evidenceIds\":[\"M1.B1\"]}";
    var tasks = ReviewTasks.read(json.readTree("[" + continued + "," + started + "]"), part, SENT, known, Set.of("T1.1"), 2);
    assertEquals(List.of(
        new ShortReview.TaskResult("T1.1", "Login", "Add login", "已达成", "Finished", "M0.B1", List.of("M0.B1", "M2.B1")),
        new ShortReview.TaskResult("T2.2", "Logout", "Add logout", "未达成", "Not yet", "M1.B1", List.of("M1.B1"))), tasks);
    assertNull(ReviewTasks.read(json.readTree("{}").path("tasks"), part, SENT, known, Set.of("T1.1"), 2));

    for (String items : List.of(
        "[" + started.replace("\"goalEvidenceId\":\"M1.B1\"", "\"goalEvidenceId\":\"M2.B1\"") + "]",
        "[" + continued.replace("T1.1", "T1.9") + "]",
        "[" + continued + "," + continued + "]",
        "[" + started.replace("Logout", "x".repeat(181)) + "]")) {
      assertThrows(ApiFailure.class, () -> ReviewTasks.read(json.readTree(items), part, SENT, known, Set.of("T1.1"), 2), items);
    }
    assertThrows(ApiFailure.class, () -> ReviewTasks.read(json.readTree("[" + continued + "]"), part, SENT, known, Set.of(), 2));
  }

  @Test
  void streamsEachAssessmentAsSoonAsItCloses() {
    var seen = new ArrayList<JsonNode>();
    String answer = "{\"assessments\":[" + OUTCOME.replace("Done", "Done 😀") + ","
        + CHOICE.replace("\"Fine\"", "\"Fine\",\"extra\":{\"assessments\":[{}]}") + "],\"tasks\":[]}";
    int split = answer.indexOf("😀") + 1;
    int second = answer.indexOf(",{\"dimension\":\"选择\"");
    try (var stream = new StreamingAssessments(json, seen::add)) {
      stream.add(answer.substring(0, split));
      stream.add(answer.substring(split, second));
      assertEquals(1, seen.size());
      assertEquals("Done 😀", seen.getFirst().path("comment").asText());
      stream.add(answer.substring(second));
    }
    assertEquals(2, seen.size());

    try (var fenced = new StreamingAssessments(json, seen::add)) {
      fenced.add("  ```json\n{\"assessments\":[" + OUTCOME + "]}");
    }
    assertEquals(2, seen.size());
    try (var broken = new StreamingAssessments(json, seen::add)) {
      assertEquals("REVIEW_INVALID_OUTPUT", assertThrows(ApiFailure.class, () -> broken.add("{\"assessments\":[}")).code());
    }
  }

  private void assertInvalidOutput(String text, boolean question) {
    var failure = assertThrows(ApiFailure.class, () -> ReviewAssessments.validate(json, text, SENT, question), text);
    assertEquals("REVIEW_INVALID_OUTPUT", failure.code());
  }
}
