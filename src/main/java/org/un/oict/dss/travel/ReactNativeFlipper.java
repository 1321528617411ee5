/*
 * Accepts a context and a React instance manager and does nothing, since its body is empty.
 */
package org.un.oict.dss.travel;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;

public class ReactNativeFlipper {
  public static void initializeFlipper(Context context, ReactInstanceManager reactInstanceManager) {
  }
}
