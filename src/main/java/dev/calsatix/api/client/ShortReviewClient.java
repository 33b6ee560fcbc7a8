/*
 * Sends one streaming chat completion to an OpenAI-compatible server that the caller chooses, and
 * folds the stream into a single Answer. Each chunk's text is appended to a buffer and passed to
 * the caller's consumer at once. The last finish reason and usage seen are kept aside, and the
 * call blocks until the stream ends.
 */
package dev.calsatix.api.client;

import dev.calsatix.api.dto.ShortReview;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.springframework.ai.model.ApiKey;
import org.springframework.ai.openai.api.OpenAiApi;
import org.springframework.ai.openai.api.OpenAiApi.ChatCompletionMessage;
import org.springframework.ai.openai.api.OpenAiApi.ChatCompletionMessage.Role;
import org.springframework.ai.openai.api.OpenAiApi.ChatCompletionRequest;
import org.springframework.ai.openai.api.OpenAiApi.ChatCompletionRequest.StreamOptions;
import org.springframework.stereotype.Component;

/** Streams one chat completion of a review segment from the saved OpenAI-compatible server. */
@Component
public final class ShortReviewClient {

  /** The whole answer, the finish reason as Spring AI names it (STOP when finished) and usage. */
  public record Answer(String text, String finishReason, ShortReview.Usage usage) {}

  /**
   * Hands each content delta to onDelta as it arrives; a failure thrown there ends the stream and
   * reaches the caller as it is.
   */
  public Answer assess(
      final String baseUrl,
      final ApiKey key,
      final String modelId,
      final String instructions,
      final String input,
      final Consumer<String> onDelta) {
    // A fresh client is built on every call from the given URL and key, so nothing carries over
    // between reviews.
    final var api = OpenAiApi.builder().baseUrl(baseUrl).apiKey(key).build();
    // The instructions go first as the system message and the segment follows as the user message.
    // A null temperature leaves the choice to the server, and INCLUDE_USAGE asks the server to put
    // token counts in the stream.
    final var request =
        new ChatCompletionRequest(
                List.of(
                    new ChatCompletionMessage(instructions, Role.SYSTEM),
                    new ChatCompletionMessage(input, Role.USER)),
                modelId,
                (Double) null,
                true)
            .streamOptions(StreamOptions.INCLUDE_USAGE);
    final var text = new StringBuilder();
    final var finishReason = new AtomicReference<String>();
    final var usage = new AtomicReference<OpenAiApi.Usage>();
    // blockLast waits for the end of the stream and rethrows its error, including one thrown by
    // onDelta inside doOnNext.
    api.chatCompletionStream(request)
        .doOnNext(
            chunk -> {
              if (chunk.usage() != null) usage.set(chunk.usage());
              if (chunk.choices() == null) return;
              for (final var choice : chunk.choices()) {
                final String delta = choice.delta() == null ? null : choice.delta().content();
                // Empty deltas are dropped, so onDelta never receives an empty string.
                if (delta != null && !delta.isEmpty()) {
                  text.append(delta);
                  onDelta.accept(delta);
                }
                if (choice.finishReason() != null) finishReason.set(choice.finishReason().name());
              }
            })
        .blockLast();
    // If no chunk carried usage, Answer.usage is null rather than a set of zero counts.
    final OpenAiApi.Usage counted = usage.get();
    return new Answer(
        text.toString(),
        finishReason.get(),
        counted == null
            ? null
            : new ShortReview.Usage(
                counted.promptTokens(), counted.completionTokens(), counted.totalTokens()));
  }
}
