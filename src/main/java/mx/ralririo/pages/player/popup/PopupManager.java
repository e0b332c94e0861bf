package mx.ralririo.pages.player.popup;

import mx.ralririo.services.mediaplayer.MediaService;

/** Placeholder until issue 7 fills it. */
public class PopupManager  {
    public PopupManager(MediaService service) {
        throw new UnsupportedOperationException("issue 7: PopupManager");
    }

    public void showPopup() {
    }

    public void removePopup() {
    }
}
