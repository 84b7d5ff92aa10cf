package com.garvozo.ignition.gateway.storeforward.flavor;

import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.gateway.history.AnnotationPersistentData;
import com.garvozo.ignition.gateway.history.MetadataPersistentData;
import com.garvozo.ignition.gateway.history.TagHistoryData;
import com.garvozo.ignition.gateway.history.TagRetirementList;
import com.garvozo.ignition.gateway.sqltags.model.BasicTagGroupHistorySet;
import com.garvozo.ignition.gateway.storeforward.SubSystemIdentifiers;

/**
 * Flavors that the platform's own systems store through store and forward and that it treats
 * specially.
 */
public final class WellDefinedSystemFlavors {

    /**
     * All tag history data: tag group history sets, annotations, metadata and tag retirements. The
     * store and forward system keeps them under this one flavor, so one tag history provider's data
     * shares one pipeline and store; storage is refused when tag history is not licensed.
     */
    @SuppressWarnings("unchecked")
    public static final FlavorContainer<TagHistoryData> TAG_HISTORY = DefaultFlavorContainer.createWithFlavors(
        "tag_history",
        new LocalizedString("PersistentFlavor.TagHistory"),
        SubSystemIdentifiers.TAG_HISTORY,
        TagHistoryData.class,
        new PersistentFlavor[]{
            BasicTagGroupHistorySet.FLAVOR,
            AnnotationPersistentData.FLAVOR,
            MetadataPersistentData.FLAVOR,
            TagRetirementList.FLAVOR
        }
    );

    /**
     * The constructor is private, so the class is never instantiated and exists only for its
     * constants. TAG_HISTORY is built when the class initializes, so each child FLAVOR it lists
     * must already be initialized. A null among them makes createWithFlavors throw, and this class
     * then fails to load.
     */
    private WellDefinedSystemFlavors() {
    }
}
