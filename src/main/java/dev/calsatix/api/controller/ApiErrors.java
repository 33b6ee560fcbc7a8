/*
 * Turns exceptions thrown while handling controller requests into a JSON body with code, category
 * and message, plus a matching HTTP status. Client-side problems go through rejection, which logs
 * a warning with the code before building the body through problem. The two 500 handlers log an
 * error and call problem directly, so server failures are not also logged as rejections. Every
 * body carries the category PLATFORM.
 */
package dev.calsatix.api.controller;

import dev.calsatix.api.exception.ApiFailure;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.method.annotation.MethodArgumentTypeMismatchException;
import org.springframework.web.servlet.NoHandlerFoundException;
import org.springframework.web.servlet.resource.NoResourceFoundException;

@RestControllerAdvice
final class ApiErrors {
  private static final Logger log = LoggerFactory.getLogger(ApiErrors.class);

  /**
   * Uses the status, code and message that the failure carries, so each place that throws one
   * chooses its own response.
   */
  @ExceptionHandler(ApiFailure.class)
  ResponseEntity<Map<String, String>> failure(final ApiFailure error) {
    return rejection(error.status(), error.code(), error.getMessage());
  }

  /**
   * A body that fails to parse arrives wrapped in this exception. If the deepest cause is an
   * ApiFailure thrown during body conversion, its own status and code are kept instead of the
   * generic 400.
   */
  @ExceptionHandler(HttpMessageNotReadableException.class)
  ResponseEntity<Map<String, String>> invalidBody(final HttpMessageNotReadableException error) {
    return error.getMostSpecificCause() instanceof ApiFailure problem
        ? failure(problem)
        : invalid();
  }

  @ExceptionHandler({
    MethodArgumentTypeMismatchException.class,
    MissingServletRequestParameterException.class
  })
  ResponseEntity<Map<String, String>> invalid() {
    return rejection(400, "INVALID_REQUEST", "Request does not match the local API");
  }

  @ExceptionHandler ({NoResourceFoundException.class, NoHandlerFoundException.class})
  ResponseEntity<Map<String, String>> missing() {
    return rejection(404, "RESOURCE_NOT_FOUND", "Requested API resource does not exist");
  }

  @ExceptionHandler(HttpRequestMethodNotSupportedException.class)
  ResponseEntity<Map<String, String>> method() {
    return rejection(
        405, "METHOD_NOT_ALLOWED", "This API resource does not support that method");
  }

  @ExceptionHandler(HttpMediaTypeNotSupportedException.class)
  ResponseEntity<Map<String, String>> mediaType() {
    return rejection(415, "UNSUPPORTED_MEDIA_TYPE", "This API resource requires JSON");
  }

  /**
   * Spring picks the handler whose exception type is closest to the thrown one. A
   * DataAccessException therefore still reaches storageFailed, and this handler catches only what
   * no other handler matches.
   */
  @ExceptionHandler(Exception.class)
  ResponseEntity<Map<String, String>> unexpected() {
    log.error("PLATFORM_ERROR");
    return problem(500, "PLATFORM_ERROR", "Local evidence operation failed");
  }

  @ExceptionHandler(DataAccessException.class)
  ResponseEntity<Map<String, String>> storageFailed() {
    log.error("EVIDENCE_STORAGE_ERROR");
    return problem(500, "PLATFORM_ERROR", "Local evidence operation failed");
  }

  private static ResponseEntity<Map<String, String>> rejection(
      final int status, final String code, final String message) {
    log.warn("REQUEST_REJECTED code={}", code);
    return problem(status, code, message);
  }

  /**
   * Map.of rejects null values, so code and message must both be non-null here.
   */
  private static ResponseEntity<Map<String, String>> problem(
      final int status, final String code, final String message) {
    final Map<String, String> payload =
        Map.of("code", code, "category", "PLATFORM", "message", message);
    return ResponseEntity.status(status).body(payload);
  }
}
