package dev.calsatix.api;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/** Starts the local API that the desktop app calls on 127.0.0.1. */
@SpringBootApplication
public class CalsatixApiApplication {
  /**
   * Arguments pass straight to Spring Boot, so command-line properties override configured ones.
   */
  public static void main(final String[] args) {
    SpringApplication.run(CalsatixApiApplication.class, args);
  }
}
