/*
 * Reads and saves the review model configuration and checks a candidate configuration's
 * connection, all under /v1/review-model. Saving and testing take the same ReviewModelInput, so
 * one settings body can be tested and then saved.
 */
package dev.calsatix.api.controller;

import dev.calsatix.api.dto.ReviewModelConfig;
import dev.calsatix.api.dto.ReviewModelInput;
import dev.calsatix.api.service.ReviewModelService;

import java.util.Map;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/review-model")
final class ReviewModelController {
  private final ReviewModelService service;

  ReviewModelController(final ReviewModelService service) {
    this.service = service;
  }

  @GetMapping("/config")
  ReviewModelConfig get() {
    return service.getConfig();
  }

  @PutMapping(path = "/config", consumes = MediaType.APPLICATION_JSON_VALUE)
  ReviewModelConfig save(@RequestBody final ReviewModelInput input) {
    return service.save(input);
  }

  /**
   * The ok body is returned only when testConnection returns normally. Any exception it throws
   * reaches ApiErrors instead and becomes an error response.
   */
  @PostMapping(path = "/test", consumes = MediaType.APPLICATION_JSON_VALUE)
  Map<String, Boolean> test(@RequestBody final ReviewModelInput input) {
    service.testConnection(input);
    return Map.of("ok", true);
  }
}
