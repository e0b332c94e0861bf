package mx.ralririo.services.notification;

import android.app.Service;

/**
 * The base of the app's long-running services: a started and bound Service whose work runs on
 * threads of its own.
 */
public abstract class IntentService extends Service {
}
