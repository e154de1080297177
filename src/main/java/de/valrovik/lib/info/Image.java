/*
 * Holds raw encoded image bytes; the type argument is accepted but not stored.
 */
package de.valrovik.lib.info;

public class Image {

    public enum Type {
        JPEG, PNG, BMP, SVG
    }


    private final byte[] data;


    public Image(final Type type, final byte[] data) {
        this.data = data;
    }


    public byte[] getData() {
        return this.data;
    }

}
