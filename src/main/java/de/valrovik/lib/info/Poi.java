/*
 * Value object for one point of interest, built from a search result and passed between Android
 * components as a Parcelable. Construction copies the core fields and asks the native glue for the
 * short description and a property map, from which the info-point, child-stamp, track-tag and
 * NFC-tag fields are taken. The info-point flag tests the map for the static name set with
 * setInfoPointName, so that name must be set before building from a search result. The first audio
 * URL and the photo are fetched on first request and cached.
 */
package de.valrovik.lib.info;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import de.valrovik.domain.entity.pos.Coord;
import de.valrovik.lib.JNIGlue;
import de.valrovik.lib.search.SearchResult;

import java.util.Map;

public class Poi implements Parcelable {

    /**
     * Lets Android rebuild Poi objects from a Parcel through the protected constructor.
     */
    public static final Creator<Poi> CREATOR = new Creator<Poi>() {
        @Override
        public Poi createFromParcel(final Parcel in) {
            return new Poi(in);
        }


        @Override
        public Poi[] newArray(final int size) {
            return new Poi[size];
        }
    };

    private static String infoPointName;

    private final Coord pos;

    private final String name;

    private final int id;

    private final int category;

    private final int infoIndex;

    private String shortDescription;

    private boolean infoPoint;

    private boolean forChild;

    private String trackTag;

    private String nfcTag;

    private String firstAudioUrl;

    private Bitmap photo;

    /**
     * Instantiates a new POI with given properties.
     *
     * @param data search result giving POI properties
     */
    public Poi(final SearchResult data) {
        super();

        this.pos = data.getPos();
        this.name = data.getName();
        this.id = data.getId();
        this.category = data.getCategory();
        this.infoIndex = data.getInfo();

        this.shortDescription = JNIGlue.getInstance().poiShortDescription(infoIndex);

        final Map<String, String> props = JNIGlue.getInstance().poiProperties(infoIndex);
        // Both flags test key presence only; the property values are ignored.
        this.infoPoint = props.containsKey(infoPointName);
        this.forChild = props.containsKey("child_stamp");

        if (props.containsKey("track_tag")) {
            this.trackTag = props.get("track_tag");
        }

        if (props.containsKey("nfc_tag")) {
            this.nfcTag = props.get("nfc_tag");
        }
    }


    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side alone shifts
     * every later field. The photo is not parcelled, so a rebuilt copy starts with it null and
     * fetches it again.
     */
    protected Poi(final Parcel in) {
        this.pos = new Coord(in.readDouble(), in.readDouble());
        this.name = in.readString();
        this.id = in.readInt();
        this.category = in.readInt();
        this.infoIndex = in.readInt();

        this.shortDescription = in.readString();
        this.infoPoint = in.readByte() != 0;
        this.forChild = in.readByte() != 0;
        this.trackTag = in.readString();
        this.nfcTag = in.readString();
        this.firstAudioUrl = in.readString();
    }


    public static void setInfoPointName(final String name) {
        Poi.infoPointName = name;
    }


    @Override
    public int describeContents() {
        return 0;
    }


    public int getCategory() {
        return category;
    }


    /**
     * Only a found URL is cached, so with no audio links every call asks the glue again and
     * returns null. A value cached before parcelling travels with the copy.
     */
    public String getFirstAudioUrl() {
        if (firstAudioUrl == null) {
            final String[] urls = JNIGlue.getInstance().poiAudioLinks(infoIndex);
            if ((urls != null) && (urls.length > 0)) {
                firstAudioUrl = urls[0];
            }
        }

        return firstAudioUrl;
    }


    public int getId() {
        return id;
    }


    public int getInfo() {
        return infoIndex;
    }


    public String getName() {
        return name;
    }


    public String getNfcTag() {
        return nfcTag;
    }


    /**
     * Decodes the primary image once and keeps the bitmap; if there is no image or the bytes
     * cannot be decoded, photo stays null and the lookup repeats on the next call.
     */
    public Bitmap getPhoto() {
        if (photo == null) {
            final Image image = JNIGlue.getInstance().poiPrimaryImage(this.infoIndex);
            if (image != null) {
                photo = BitmapFactory.decodeByteArray(image.getData(), 0, image.getData().length);
            }
        }

        return this.photo;
    }


    public Coord getPos() {
        return pos;
    }


    public String getShortDescription() {
        return shortDescription;
    }


    public String getTrackTag() {
        return trackTag;
    }


    public boolean isForChild() {
        return forChild;
    }


    public boolean isInfoPoint() {
        return infoPoint;
    }


    /**
     * Only a POI with an NFC tag can be marked; the answer comes from the native glue on every
     * call.
     */
    public boolean isMarked() {
        return (nfcTag != null) && JNIGlue.getInstance().isTagRecorded(nfcTag);
    }


    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Latitude is written first, and the reading constructor passes the first double as
        // Coord's first argument, since Java evaluates arguments left to right.
        dest.writeDouble(this.pos.getLatitude());
        dest.writeDouble(this.pos.getLongitude());
        dest.writeString(this.name);
        dest.writeInt(this.id);
        dest.writeInt(this.category);
        dest.writeInt(this.infoIndex);

        dest.writeString(this.shortDescription);
        dest.writeByte((byte) (this.infoPoint ? 1 : 0));
        dest.writeByte((byte) (this.forChild ? 1 : 0));
        dest.writeString(this.trackTag);
        dest.writeString(this.nfcTag);
        dest.writeString(this.firstAudioUrl);
    }

}
