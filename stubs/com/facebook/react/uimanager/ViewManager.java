/*
 * Stand-in for React Native's ViewManager: the type of a package's native view managers. The app
 * has none, and the stand-in renders no views.
 */
package com.facebook.react.uimanager;

public abstract class ViewManager<T, C> {
}
