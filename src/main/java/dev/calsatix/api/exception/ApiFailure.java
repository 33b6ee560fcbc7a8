package dev.calsatix.api.exception;

/**
 * A failure meant for the client: ApiErrors answers it with its status and the body of code,
 * category and message.
 */
public final class ApiFailure extends RuntimeException {
  private final int status;
  private final String code;

  /**
   * Private, so every instance comes from the factories below.
   */
  private ApiFailure(final int status, final String code, final String message) {
    super(message);
    this.status = status;
    this.code = code;
  }

  /**
   * status becomes the HTTP status as given; no range is checked here.
   */
  public static ApiFailure problem(final int status, final String code, final String message) {
    return new ApiFailure(status, code, message);
  }

  public static ApiFailure invalid(final String code, final String message) {
    return problem(400, code, message);
  }

  public static ApiFailure tooLarge(final String code, final String message) {
    return problem(413, code, message);
  }

  public int status() {
    return status;
  }

  public String code() {
    return code;
  }
}
