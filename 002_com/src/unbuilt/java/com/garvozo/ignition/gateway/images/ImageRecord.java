/*
 * Maps one row of the image table, keyed by path. A row holds either an image with its format,
 * bytes, dimensions and size, or a folder entry, and is linked to its parent by path.
 */
package com.garvozo.ignition.gateway.images;

import com.garvozo.ignition.gateway.localdb.persistence.BlobField;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import fenmevik.dataset.SFieldFlags;

public class ImageRecord extends PersistentRecord {

    public static final RecordMeta<ImageRecord> META = new RecordMeta<ImageRecord>(ImageRecord.class, "Images");

    public static final StringField Path = new StringField(META, "Path", SFieldFlags.SPRIMARY_KEY);
    public static final EnumField<ImageFormat> Type = new EnumField<ImageFormat>(META, "Type", ImageFormat.class);
    /**
     * Description defaults to an empty string instead of null.
     */
    public static final StringField Description = new StringField(META, "Description").setDefault("");
    public static final StringField Parent = new StringField(META, "Parent");
    /**
     * The image bytes carry the SUNQUERIED flag, the only column here that has it.
     */
    public static final BlobField Data = new BlobField(META, "Data", SFieldFlags.SUNQUERIED);
    public static final IntField Width = new IntField(META, "Width");
    public static final IntField Height = new IntField(META, "Height");
    public static final IntField Size = new IntField(META, "Size");

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    /**
     * Any row whose Type is null is read as a directory, so an image stored without a format would
     * be treated as a folder.
     */
    public boolean isDirectory() {
        return isNull(Type);
    }
}
