/*
 * Part of the React Native stand-in: the WritableMap that Arguments.createMap makes, a LinkedHashMap
 * whose nested maps and arrays stay BridgeMap and BridgeArray.
 */
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

class BridgeMap implements WritableMap {
  private final Map<String, Object> mValues = new LinkedHashMap<>();

  public boolean hasKey(String name) {
    return mValues.containsKey(name);
  }

  /**
   * A key that was never put answers true here; React Native's ReadableMap throws
   * NoSuchKeyException for it.
   */
  public boolean isNull(String name) {
    return mValues.get(name) == null;
  }

  public boolean getBoolean(String name) {
    return (Boolean) mValues.get(name);
  }

  public double getDouble(String name) {
    return ((Number) mValues.get(name)).doubleValue();
  }

  public int getInt(String name) {
    return ((Number) mValues.get(name)).intValue();
  }

  public String getString(String name) {
    return (String) mValues.get(name);
  }

  public ReadableArray getArray(String name) {
    return (ReadableArray) mValues.get(name);
  }

  public ReadableMap getMap(String name) {
    return (ReadableMap) mValues.get(name);
  }

  /**
   * Ints stay Integer here, whereas React Native's toHashMap gives every number as a Double.
   */
  public HashMap<String, Object> toHashMap() {
    HashMap<String, Object> map = new LinkedHashMap<>();
    for (Map.Entry<String, Object> entry : mValues.entrySet()) {
      map.put(entry.getKey(), BridgeArray.toJava(entry.getValue()));
    }
    return map;
  }

  public void putNull(String key) {
    mValues.put(key, null);
  }

  public void putBoolean(String key, boolean value) {
    mValues.put(key, value);
  }

  public void putDouble(String key, double value) {
    mValues.put(key, value);
  }

  public void putInt(String key, int value) {
    mValues.put(key, value);
  }

  public void putString(String key, String value) {
    mValues.put(key, value);
  }

  public void putArray(String key, ReadableArray value) {
    mValues.put(key, value);
  }

  public void putMap(String key, ReadableMap value) {
    mValues.put(key, value);
  }

  @Override
  public String toString() {
    return toHashMap().toString();
  }
}
