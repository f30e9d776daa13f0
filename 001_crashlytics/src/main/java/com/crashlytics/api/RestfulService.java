package com.crashlytics.api;

import com.google.common.base.Optional;

import java.io.IOException;

import org.json.simple.JSONAware;

/**
 * Defines the minimum REST API for accessing Crashlytics web services.
 */
public interface RestfulService {
  /**
   * Performs a GET request.
   *
   * @param urlString The URL to request.
   * @param <T> The desired response type
   * @return The JSON response
   *
   * @throws IOException if unreachable
   * @throws AuthenticationException if unauthenticated
   */
  <T extends JSONAware> Optional<T> get(String urlString) throws IOException,
      AuthenticationException;

  /**
   * Performs a POST request.
   *
   * @param urlString The URL to request and post to
   * @param <T> The desired response type
   * @return The JSON response
   *
   * @throws IOException if unreachable
   * @throws AuthenticationException if unauthenticated
   */
  <T extends JSONAware> Optional<T> post(String urlString) throws IOException,
      AuthenticationException;
}
