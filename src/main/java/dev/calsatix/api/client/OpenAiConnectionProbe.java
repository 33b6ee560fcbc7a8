package dev.calsatix.api.client;

import dev.calsatix.api.exception.ApiFailure;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.model.ApiKey;
import org.springframework.ai.openai.api.OpenAiApi;
import org.springframework.ai.openai.api.OpenAiApi.ChatCompletionMessage;
import org.springframework.ai.openai.api.OpenAiApi.ChatCompletionMessage.Role;
import org.springframework.ai.openai.api.OpenAiApi.ChatCompletionRequest;
import org.springframework.stereotype.Component;

/** Sends one small chat completion, without retries, to prove that a model connection works. */
@Component
public final class OpenAiConnectionProbe {
  private static final Logger log = LoggerFactory.getLogger(OpenAiConnectionProbe.class);

  /**
   * Returns normally only when the server answers; a refused or unreachable server, a wrong key or
   * an unknown model is a 502 that the desktop app can tell from a platform fault.
   */
  public void test(final String baseUrl, final String modelId, final ApiKey key) {
    try {
      // The client is built per call from the given URL and key, so nothing saved is read or
      // changed. A null temperature leaves the server default, and false asks for one whole answer
      // rather than a stream.
      OpenAiApi.builder()
          .baseUrl(baseUrl)
          .apiKey(key)
          .build()
          .chatCompletionEntity(
              new ChatCompletionRequest(
                  List.of(new ChatCompletionMessage("ping", Role.USER)), modelId, (Double) null, false));
    } catch (final RuntimeException failure) {
      // Only the exception's class name is logged, never its message. Every runtime failure,
      // whatever its cause, becomes the same 502.
      log.warn("REVIEW_MODEL_TEST_FAILED cause={}", failure.getClass().getSimpleName());
      throw ApiFailure.problem(
          502, "REVIEW_MODEL_CONNECTION_FAILED", "The model server refused the test request");
    }
  }
}
