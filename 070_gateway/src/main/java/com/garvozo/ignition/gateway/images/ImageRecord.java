/*
 * Describes the "Images" table as a persistent record, with one static column descriptor per
 * column, each bound to META. Path is the primary key. Data carries the SUNQUERIED flag, which no
 * other column has. Rows double as folders.
 */
package com.garvozo.ignition.gateway.images;

import com.garvozo.ignition.common.images.ImageFormat;
import com.garvozo.ignition.gateway.localdb.persistence.BlobField;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import fenmevik.dataset.SFieldFlags;

public class ImageRecord extends PersistentRecord {

    public static final RecordMeta<ImageRecord> META = new RecordMeta<>(ImageRecord.class, "Images");
    public static final StringField Path = new StringField(META, "Path", SFieldFlags.SPRIMARY_KEY);
    public static final EnumField<ImageFormat> Type = new EnumField<>(META, "Type", ImageFormat.class);
    public static final StringField Description = new StringField(META, "Description").setDefault("");
    public static final StringField Parent = new StringField(META, "Parent");
    public static final BlobField Data = new BlobField(META, "Data", SFieldFlags.SUNQUERIED);
    public static final IntField Width = new IntField(META, "Width");
    public static final IntField Height = new IntField(META, "Height");
    public static final IntField Size = new IntField(META, "Size");


    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    /**
     * A row counts as a folder exactly when its Type column is null, so every image row needs a
     * non-null format to be seen as an image.
     */
    public boolean isDirectory() {
        return isNull(Type);
    }
}
