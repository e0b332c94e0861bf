/*
 * getStorages walks the app's external files folders. It cuts each path at /Android/data to get
 * the root of its volume, then labels that volume: INTERNAL when it is not removable, USB when it
 * is removable and the root's name contains usb, and EXTERNAL otherwise.
 */
package mx.ralririo.core.files;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mx.ralririo.NekoPage;

/**
 * The storage volumes the app can write downloads to, found through the app's external files
 * folders (asking for them also creates each volume's Android/data/<package>/files folder).
 */
public class StorageHelper {

    public static List<StorageVolume> getStorages(boolean includeUsb) {
        List<StorageVolume> volumes = new ArrayList<>();
        String appFolder = File.separator + "Android" + File.separator + "data";
        for (File dir : NekoPage.getAppContext().getExternalFilesDirs(null)) {
            // Entries are null for volumes that are not available, and paths without the
            // /Android/data segment give no root, so both kinds are skipped.
            if (dir == null || !dir.getPath().contains(appFolder)) {
                continue;
            }
            // For example, /storage/emulated/0/Android/data/pkg/files gives the root
            // /storage/emulated/0, whose name is "0".
            File root = new File(dir.getPath().substring(0, dir.getPath().indexOf(appFolder)));
            StorageVolume.Type type;
            if (!Environment.isExternalStorageRemovable(dir)) {
                type = StorageVolume.Type.INTERNAL;
            } else if (root.getName().toLowerCase().contains("usb")) {
                type = StorageVolume.Type.USB;
            } else {
                type = StorageVolume.Type.EXTERNAL;
            }
            // USB volumes are left out unless includeUsb is set. Internal and external volumes are
            // always kept.
            if (type != StorageVolume.Type.USB || includeUsb) {
                volumes.add(new StorageVolume(root, type));
            }
        }
        return volumes;
    }

    public static class StorageVolume {
        public final File file;
        private final Type type;

        StorageVolume(File file, Type type) {
            this.file = file;
            this.type = type;
        }

        public Type getType() {
            return type;
        }

        public enum Type {
            INTERNAL, EXTERNAL, USB
        }
    }
}
