package io.anyline.plugin.id;

import android.graphics.Bitmap;

import at.bravalia.anyline.models.AnylineRawResult;

/** What an ID scan read: the document's fields by name, and the holder's face when it was cut out. */
public class ID {

    private final AnylineRawResult fields;
    /**
     * Null unless a face image was set after the scan.
     */
    private Bitmap faceImage;

    public ID(AnylineRawResult fields) {
        this.fields = fields;
    }

    /** The named field as the module read it, or null. */
    public String getField(String name) {
        // The raw result must not be null, or this throws a NullPointerException.
        return fields.get(name);
    }

    public String getSurname() {
        return getField("surname");
    }

    public String getGivenNames() {
        return getField("givenNames");
    }

    public String getDateOfBirth() {
        return getField("dateOfBirth");
    }

    public Bitmap getFaceImage() {
        return faceImage;
    }

    public void setFaceImage(Bitmap faceImage) {
        this.faceImage = faceImage;
    }
}
