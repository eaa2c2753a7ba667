/*
 * Extends RobolectricTestRunner at two points: getTestLifecycleClass, which hands each test to
 * PITestLifecycle, and createClassLoaderConfig, which Robolectric calls per test method to build
 * the sandbox class loader.
 */
package net.ixsaza.pi3;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.TestLifecycle;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner that takes Apache HttpClient from its own jars, not from the
 * trimmed copies of its classes that android-all carries, and starts each test from a fresh
 * app state (PITestLifecycle).
 */
public class PIRunner extends RobolectricTestRunner {
    /**
     * Fully named classes under org.apache.http, each also excluded by exact name.
     */
    static final String[] ANDROID_HTTP_CLASSES = {
        "org.apache.http.conn.ConnectTimeoutException",
        "org.apache.http.conn.scheme.HostNameResolver",
        "org.apache.http.conn.scheme.LayeredSocketFactory",
        "org.apache.http.conn.scheme.SocketFactory",
        "org.apache.http.conn.ssl.AbstractVerifier",
        "org.apache.http.conn.ssl.AllowAllHostnameVerifier",
        "org.apache.http.conn.ssl.AndroidDistinguishedNameParser",
        "org.apache.http.conn.ssl.BrowserCompatHostnameVerifier",
        "org.apache.http.conn.ssl.SSLSocketFactory",
        "org.apache.http.conn.ssl.StrictHostnameVerifier",
        "org.apache.http.conn.ssl.X509HostnameVerifier",
        "org.apache.http.params.CoreConnectionPNames",
        "org.apache.http.params.HttpConnectionParams",
        "org.apache.http.params.HttpParams",
    };

    public PIRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Class<? extends TestLifecycle> getTestLifecycleClass() {
        return PITestLifecycle.class;
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        InstrumentationConfiguration.Builder builder =
                new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
        // Classes matching this prefix are not acquired by the sandbox loader, so they come from
        // the parent class loader.
        builder.doNotAcquirePackage("org.apache.http.");
        for (String name : ANDROID_HTTP_CLASSES) {
            builder.doNotAcquireClass(name);
        }
        return builder.build();
    }
}
