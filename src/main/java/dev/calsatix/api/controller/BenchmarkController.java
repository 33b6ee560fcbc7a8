/*
 * Exposes benchmark comparisons under /api/benchmarks: a paged list, saving a comparison, and
 * reading or replacing the review attached to one comparison by id. Each handler passes its bound
 * arguments straight to BenchmarkService and returns the result as JSON.
 */
package dev.calsatix.api.controller;

import dev.calsatix.api.dto.BenchmarkComparison;
import dev.calsatix.api.service.BenchmarkService;

import java.util.List;
import java.util.UUID;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController @RequestMapping("/api/benchmarks") final class BenchmarkController {
  private final BenchmarkService service;

  BenchmarkController(final BenchmarkService service) {
    this.service = service;
  }

  /**
   * Without parameters this calls service.recent(0, 30). A non-numeric offset or limit fails
   * binding, and ApiErrors answers 400.
   */
  @GetMapping List<BenchmarkComparison> recent(
      @RequestParam(defaultValue = "0") final int offset,
      @RequestParam(defaultValue = "30") final int limit) {
    return service.recent(offset, limit);
  }

  @PostMapping(consumes = MediaType.APPLICATION_JSON_VALUE)
  BenchmarkComparison save(@RequestBody final BenchmarkComparison comparison) {
    return service.save(comparison);
  }

  @GetMapping("/{id}/review")
  BenchmarkComparison.Review review(@PathVariable final UUID id) {
    return service.review(id);
  }

  /**
   * A path id that is not a UUID is answered 400 by ApiErrors, and a body sent as anything but
   * JSON gets 415.
   */
  @PutMapping(path = "/{id}/review", consumes = MediaType.APPLICATION_JSON_VALUE)
  BenchmarkComparison.Review saveReview(
      @PathVariable UUID id, @RequestBody BenchmarkComparison.Review review) {
    return service.saveReview(id, review);
  }
}
