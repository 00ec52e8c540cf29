/*
 * Stand-in for React Native's Promise: how a module method answers JavaScript, once.
 */
package com.facebook.react.bridge;

public interface Promise {
  void resolve(Object value);

  void reject(String message);

  void reject(Throwable throwable);
}
