package com.lanvetix.landabex.host;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;

/** Each test runs the app as a new install against a new backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Backend backend;
    protected AppHost host;

    @Before
    public void startHost() throws Exception {
        backend = AppHost.startBackend();
        host = new AppHost();
    }

    @After
    public void stopHost() throws Exception {
        AppHost.stopBackend();
        AppHost.resetStatics();
    }
}
