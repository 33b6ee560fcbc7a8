package dev.calsatix.api.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

/** Evidence of an inline capture, the format that came before reference manifests. */
class ReviewMaterialTest {

  @Test
  void keepsAStructuredToolInputAsEvidenceText() throws Exception {
    var capture = new ObjectMapper().readTree("{\"agent\":\"claude\",\"sessionPath\":\"/sessions/inline.jsonl\","
        + "\"selected\":[{\"index\":1,\"message\":{\"role\":\"assistant\",\"blocks\":[{\"kind\":\"tool_use\","
        + "\"toolName\":\"Bash\",\"toolInput\":{\"command\":\"npm test\"}}]}}]}");
    var evidence = ReviewMaterial.from(capture).evidence();
    assertEquals("Bash\n{\"command\":\"npm test\"}", evidence.getFirst().text());
  }
}
