package app.service;

import android.os.Binder;

/**
 * Base of the binder callbacks that a Play Store service calls back into.
 */
public class ServiceStub extends Binder {
}
