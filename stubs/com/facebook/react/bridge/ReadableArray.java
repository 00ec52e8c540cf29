/*
 * Stand-in for React Native's ReadableArray: an array that JavaScript hands to native code.
 */
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface ReadableArray {
  int size();

  boolean getBoolean(int index);

  int getInt(int index);

  ReadableArray getArray(int index);

  ReadableMap getMap(int index);

  ArrayList<Object> toArrayList();
}
