package com.tordevo.kookmetaanbiedingen;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.BackendStandIn;

/**
 * Base of the tests that run the app: each starts without the previous test's process state, and
 * the backend stand-in it started is stopped after it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected BackendStandIn backend;

    @Before
    public void forgetCaches() throws ReflectiveOperationException {
        AppHost.forgetCaches();
    }

    @After
    public void stopBackend() {
        if (backend != null) {
            backend.stop();
        }
    }

    /** Starts the stand-in and the app on a profile that finished onboarding with these supermarkets. */
    protected MainActivity startMain(String supermarkets) {
        backend = AppHost.startBackend();
        KMA.getSettings().edit().putBoolean("isOnboardingFinished1.7", true).putString("supermarkets", supermarkets).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }
}
