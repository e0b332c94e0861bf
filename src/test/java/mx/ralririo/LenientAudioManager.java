package mx.ralririo;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/**
 * Android takes audio parameters as "key=value" pairs with or without a final ';' (MediaService
 * sets "bgm_state=true"); Robolectric's AudioManager insists on the ';'. Registered for every test
 * in robolectric.properties.
 */
@Implements(AudioManager.class)
public class LenientAudioManager extends ShadowAudioManager {
    @Implementation
    @Override
    protected void setParameters(String keyValuePairs) {
        super.setParameters(keyValuePairs.endsWith(";") ? keyValuePairs : keyValuePairs + ";");
    }
}
