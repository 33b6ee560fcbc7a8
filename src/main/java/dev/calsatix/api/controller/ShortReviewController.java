/*
 * Handles short reviews under /api/reviews: previewing a capture, submitting a review as one JSON
 * reply or as a streamed NDJSON feed, and reading history, pending material, progress,
 * cancellation and finished reports. Every endpoint delegates to ShortReviewService. Only the
 * streaming path writes its own output, one compact JSON object per line, as the service reports
 * extractions.
 */
package dev.calsatix.api.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;

import dev.calsatix.api.dto.ShortReview;
import dev.calsatix.api.exception.ApiFailure;
import dev.calsatix.api.service.ShortReviewService;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController @RequestMapping("/api/reviews") final class ShortReviewController {
  private static final Logger log = LoggerFactory.getLogger(ShortReviewController.class);
  private final ShortReviewService service;
  private final ObjectWriter eventJson;

  ShortReviewController(final ShortReviewService service, final ObjectMapper json) {
    this.service = service;
    // Indentation is switched off so that each event serializes onto a single line, which NDJSON
    // requires even when the shared mapper is set to indent.
    eventJson = json.writer().without(SerializationFeature.INDENT_OUTPUT);
  }

  @PostMapping(path = "/preview", consumes = MediaType.APPLICATION_JSON_VALUE)
  ShortReview.Preview preview(@RequestBody final ShortReview.Selection selection) {
    return service.preview(selection.captureId());
  }

  @PostMapping(consumes = MediaType.APPLICATION_JSON_VALUE)
  ShortReview.Report submit(@RequestBody final ShortReview.Submit confirmation) {
    return service.submit(confirmation);
  }

  @PostMapping(
      path = "/stream",
      consumes = MediaType.APPLICATION_JSON_VALUE,
      produces = "application/x-ndjson")
  void stream(
      @RequestBody final ShortReview.Submit confirmation,
      final HttpServletResponse response)
      throws IOException {
    response.setContentType("application/x-ndjson");
    response.setCharacterEncoding(StandardCharsets.UTF_8.name());
    // Once the first event is flushed the response is committed, so failures from here on are
    // written as error events rather than going through ApiErrors. The feed normally ends with a
    // single completed or error line after any extraction lines.
    final PrintWriter output = response.getWriter();
    try {
      final var report =
          service.submit(
              confirmation,
              extraction -> writeEvent(output, "extraction", extraction));
      writeEvent(output, "completed", report.id());
    } catch (final ApiFailure failure) {
      writeEvent(output, "error", failure.code());
    } catch (final RuntimeException failure) {
      log.error("SHORT_REVIEW_STREAM_FAILED");
      writeEvent(output, "error", "REVIEW_PLATFORM_ERROR");
    }
    // PrintWriter swallows write failures, such as a closed client connection. checkError flushes
    // and reports them, and a disconnect is only logged because nothing more can be sent.
    if (output.checkError()) {
      log.info("SHORT_REVIEW_VIEW_DISCONNECTED");
    }
  }

  /**
   * Flushing after each line lets the client see every event as it happens. An encoding failure
   * becomes an IllegalStateException, which is reported as REVIEW_PLATFORM_ERROR if it reaches
   * stream's catch blocks.
   */
  private void writeEvent(final PrintWriter output, final String key, final Object value) {
    try {
      output.write(eventJson.writeValueAsString(Map.of(key, value)));
      output.write('\n');
      output.flush();
    } catch (final JsonProcessingException failure) {
      throw new IllegalStateException("Cannot encode review event", failure);
    }
  }

  /**
   * The service takes limit before offset. For example, GET /api/reviews?agent=a yields
   * history("a", null, 20, 0), with absent filters arriving as null.
   */
  @GetMapping List<ShortReview.Summary> history(
      @RequestParam(required = false) final String agent,
      @RequestParam(required = false) final String sessionPath,
      @RequestParam(defaultValue = "20") final int limit,
      @RequestParam(defaultValue = "0") final int offset) {
    return service.history(agent, sessionPath, limit, offset);
  }

  /**
   * The literal paths /material and /background are matched ahead of the /{id} pattern, so they
   * are never parsed as a review id. All three parameters here are required, and a missing one is
   * answered 400 by ApiErrors.
   */
  @GetMapping("/material")
  ShortReview.PendingMaterial material(
      @RequestParam final String captureId,
      @RequestParam final UUID requestId,
      @RequestParam final boolean resume) {
    return service.pendingMaterial(captureId, requestId, resume);
  }

  @GetMapping("/background")
  ShortReview.PendingMaterial background(
      @RequestParam final String captureId,
      @RequestParam final int segment,
      @RequestParam(defaultValue = "false") final boolean selection) {
    return service.backgroundMaterial(captureId, segment, selection);
  }

  @GetMapping("/{id}/progress")
  ShortReview.Progress progress(@PathVariable final UUID id) {
    return service.progress(id);
  }

  @PostMapping("/{id}/cancel")
  @ResponseStatus(HttpStatus.NO_CONTENT)
  void cancel(@PathVariable final UUID id) {
    service.cancel(id);
  }

  @GetMapping("/{id}")
  ShortReview.Report report(@PathVariable final UUID id) {
    return service.report(id);
  }
}
