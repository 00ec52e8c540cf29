/*
 * Part of the React Native stand-in: the WritableArray that Arguments.createArray makes, an
 * ArrayList whose nested maps and arrays stay BridgeMap and BridgeArray.
 */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

class BridgeArray implements WritableArray {
  private final List<Object> mValues = new ArrayList<>();

  static Object toJava(Object value) {
    if (value instanceof ReadableMap) {
      return ((ReadableMap) value).toHashMap();
    }
    if (value instanceof ReadableArray) {
      return ((ReadableArray) value).toArrayList();
    }
    return value;
  }

  public int size() {
    return mValues.size();
  }

  public boolean getBoolean(int index) {
    return (Boolean) mValues.get(index);
  }

  public int getInt(int index) {
    return ((Number) mValues.get(index)).intValue();
  }

  public ReadableArray getArray(int index) {
    return (ReadableArray) mValues.get(index);
  }

  public ReadableMap getMap(int index) {
    return (ReadableMap) mValues.get(index);
  }

  /**
   * An int pushed with pushInt comes out as an Integer here, whereas React Native's toArrayList
   * turns every number into a Double.
   */
  public ArrayList<Object> toArrayList() {
    ArrayList<Object> list = new ArrayList<>();
    for (Object value : mValues) {
      list.add(toJava(value));
    }
    return list;
  }

  public void pushNull() {
    mValues.add(null);
  }

  public void pushBoolean(boolean value) {
    mValues.add(value);
  }

  public void pushDouble(double value) {
    mValues.add(value);
  }

  public void pushInt(int value) {
    mValues.add(value);
  }

  public void pushString(String value) {
    mValues.add(value);
  }

  public void pushArray(ReadableArray array) {
    mValues.add(array);
  }

  public void pushMap(ReadableMap map) {
    mValues.add(map);
  }

  @Override
  public String toString() {
    return toArrayList().toString();
  }
}
