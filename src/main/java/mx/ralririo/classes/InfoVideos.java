/*
 * Holds one video option: server name, video Uri, a quality code, a code for the kind of Uri, and
 * a file name. It implements Parcelable so it can travel inside Bundles and Intents. The
 * constructor and setters are package-private, so only code in this package creates and fills
 * instances, while the getters are public.
 */
package mx.ralririo.classes;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class InfoVideos implements Parcelable {
    /**
     * Codes for uriType; plain static ints, not final.
     */
    public static int
            URI_LOCAL = 1,
            URI_REDIRECT = 2,
            URI_DIRECT = 3;

    public static int
            QUALITY_HD = 2,
            QUALITY_SD = 3;

    /**
     * QUALITY_LOCAL and QUALITY_UNKNOWN are package-private, unlike the public HD and SD quality
     * codes.
     */
    static int
            QUALITY_LOCAL = 1,
            QUALITY_UNKNOWN = 4;

    private String serverName;
    private Uri videoUri;
    private int videoQuality;
    private int uriType;

    void setServerName(String serverName) {
        this.serverName = serverName;
    }

    void setVideoUri(Uri videoUri) {
        this.videoUri = videoUri;
    }

    void setVideoQuality(int videoQuality) {
        this.videoQuality = videoQuality;
    }

    void setUriType(int uriType) {
        this.uriType = uriType;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public String getServerName() {
        return serverName;
    }

    public Uri getVideoUri() {
        return videoUri;
    }

    public int getVideoQuality() {
        return videoQuality;
    }

    public int getUriType() {
        return uriType;
    }

    InfoVideos() {}

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one order without the
     * other shifts every later field.
     */
    private InfoVideos(Parcel in) {
        serverName = in.readString();
        videoUri = (Uri) in.readValue(Uri.class.getClassLoader());
        videoQuality = in.readInt();
        uriType = in.readInt();
        fileName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(serverName);
        dest.writeValue(videoUri);
        dest.writeInt(videoQuality);
        dest.writeInt(uriType);
        dest.writeString(fileName);
    }

    /**
     * Declared here but read and written last, after uriType, in both Parcel directions.
     */
    private String fileName;

    public static final Creator<InfoVideos> CREATOR = new Creator<InfoVideos>() {
        @Override
        public InfoVideos createFromParcel(Parcel in) {
            return new InfoVideos(in);
        }

        @Override
        public InfoVideos[] newArray(int size) {
            return new InfoVideos[size];
        }
    };
}
