package dev.calsatix.api.dto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.calsatix.api.exception.ApiFailure;

import java.util.List;

import org.junit.jupiter.api.Test;

class ReviewModelInputTest {

  @Test
  void acceptsHttpsOrLoopbackHttpAndAWellFormedKeyChange() {
    assertEquals("https://models.example.test/api",
        new ReviewModelInput(" https://models.example.test/api// ", " m ", "keep", null).baseUrl());
    for (String url : List.of("http://127.0.0.1:8090", "http://localhost", "http://[::1]:80", "http://127.10.0.1")) {
      assertEquals(url, new ReviewModelInput(url, "m", "replace", "sk-1").baseUrl());
    }
    for (String url : List.of("http://models.example.test", "http://127.0.0.256", "https://user:pw@models.example.test",
        "https://models.example.test?x=1", "https://models.example.test/a/../b", "ftp://models.example.test",
        "https://models.example.test:0")) {
      assertInvalid(url, "m", "clear", null);
    }
    assertInvalid("https://models.example.test", " ", "clear", null);
    assertInvalid("https://models.example.test", "m", "replace", "sk 1");
    assertInvalid("https://models.example.test", "m", "replace", null);
    assertInvalid("https://models.example.test", "m", "keep", "sk-1");
    assertInvalid("https://models.example.test", "m", "rotate", null);
  }

  private static void assertInvalid(String url, String model, String action, String key) {
    var failure = assertThrows(ApiFailure.class, () -> new ReviewModelInput(url, model, action, key), url);
    assertEquals(400, failure.status());
    assertEquals("REVIEW_MODEL_INVALID_CONFIG", failure.code());
  }
}
