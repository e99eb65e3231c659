package com.galroto.gerrit.testhost;

import org.junit.runner.Description;
import org.junit.runner.Runner;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;

/**
 * Runs a test class in the test host (OsgiHost): the same class loaded by the module's bundle, of which
 * the test classes are a fragment.
 */
public class OsgiRunner extends Runner {

    private final Runner delegate;

    public OsgiRunner(Class<?> testClass) throws Exception {
        OsgiHost.start();
        delegate = new BlockJUnit4ClassRunner(OsgiHost.testHost().loadClass(testClass.getName()));
    }

    @Override
    public Description getDescription() {
        return delegate.getDescription();
    }

    @Override
    public void run(RunNotifier notifier) {
        delegate.run(notifier);
    }
}
