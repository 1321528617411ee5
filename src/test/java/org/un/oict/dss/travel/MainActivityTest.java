/*
 * Starts the real MainApplication and builds MainActivity through its full lifecycle. It then
 * checks that the first child of the content view is a ReactRootView running the activity's main
 * component, and that the activity's theme defines windowActionBar.
 */
package org.un.oict.dss.travel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.TypedValue;
import android.view.ViewGroup;

import com.facebook.react.ReactRootView;
import com.facebook.soloader.SoLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * LazyApplication ON defers creating the application until it is first requested, so setInTestMode
 * runs before MainApplication.onCreate calls SoLoader.init.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class MainActivityTest {
  @Test
  public void hostStartsTheAppAndShowsTheReactRootView() {
    // Robolectric gives no native library dir, which SoLoader.init needs.
    SoLoader.setInTestMode();
    // This first request creates the application and runs its onCreate.
    assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);

    // setup takes the activity through create, start and resume, so its content view exists.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    ViewGroup content = activity.findViewById(android.R.id.content);
    ReactRootView root = (ReactRootView) content.getChildAt(0);
    assertEquals(activity.getMainComponentName(), root.getJSModuleName());
    assertTrue(activity.getTheme().resolveAttribute(androidx.appcompat.R.attr.windowActionBar, new TypedValue(), true));
  }
}
