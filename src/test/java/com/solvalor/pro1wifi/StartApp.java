package com.solvalor.pro1wifi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (not part of the test run): the stand-ins of stubs/ come up on loopback, then
 * MainActivity starts under Robolectric and what its first screen shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Harness.freshStart();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Harness.waitFor("the first screen", 10000, () -> Harness.current(activity) != null);
        System.out.println("== " + Harness.current(activity).getClass().getSimpleName() + " ==");
        System.out.print(Harness.visibleTexts(activity.findViewById(R.id.main_activity)));
    }
}
