/*
 * Abstract Service subclass that declares no members of its own.
 */
package org.belrenex.android.service;

import android.app.Service;

public abstract class PrioritizedIntentService extends Service {
}
