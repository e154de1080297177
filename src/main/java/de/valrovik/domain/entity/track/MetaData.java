package de.valrovik.domain.entity.track;

import de.valrovik.lib.info.Image;

/**
 * What the native core knows about a track: length and height gain in km, and an icon image.
 * Built by the native core through the Builder; an empty one stands for "not known yet".
 */
public class MetaData {

    private final Double length;

    private final Double altGain;

    private final Image image;


    private MetaData(final Builder builder) {
        this.length = builder.length;
        this.altGain = builder.altGain;
        this.image = builder.image;
    }


    public boolean hasLength() {
        return length != null;
    }


    public double getLength() {
        return length;
    }


    public boolean hasAltGain() {
        return altGain != null;
    }


    public double getAltGain() {
        return altGain;
    }


    public boolean hasImage() {
        return image != null;
    }


    public Image getImage() {
        return image;
    }


    public static class Builder {

        private Double length;

        private Double altGain;

        private Image image;


        public Builder setLength(final double length) {
            this.length = length;
            return this;
        }


        public Builder setAltGain(final double altGain) {
            this.altGain = altGain;
            return this;
        }


        public Builder setImage(final Image image) {
            this.image = image;
            return this;
        }


        public MetaData build() {
            return new MetaData(this);
        }
    }

}
