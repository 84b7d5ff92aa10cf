package com.garvozo.ignition.gateway.sqltags.history.storage;

import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;

import java.util.Objects;

/**
 * Container for information about the historical status of a particular tag.
 */
public class HistoricalTagInfo implements Comparable<HistoricalTagInfo> {

    private Integer id;
    private String tagPath;
    private InterpolationMode queryMode;
    private DataTypeClass dType;
    private Integer scid;
    private Integer providerId;
    private Long createdTime;
    /**
     * Stays null until a retired time is set.
     */
    private Long retiredTime = null;

    /**
     * @return the id
     */
    public Integer getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(Integer id) {
        this.id = id;
    }

    public void setProviderId(Integer providerId) {
        this.providerId = providerId;
    }

    public Integer getProviderId() {
        return providerId;
    }

    /**
     * @return the tagPath
     */
    public String getTagPath() {
        return tagPath;
    }

    /**
     * @param tagPath the tagPath to set
     */
    public void setTagPath(String tagPath) {
        this.tagPath = tagPath;
    }

    /**
     * @return the queryMode
     */
    public InterpolationMode getQueryMode() {
        return queryMode;
    }

    /**
     * @param queryMode the queryMode to set
     */
    public void setQueryMode(InterpolationMode queryMode) {
        this.queryMode = queryMode;
    }

    /**
     * @return the dType
     */
    public DataTypeClass getDType() {
        return dType;
    }

    /**
     * @param dType the dType to set
     */
    public void setDType(DataTypeClass dType) {
        this.dType = dType;
    }

    /**
     * @return the scid
     */
    public Integer getSCID() {
        return scid;
    }

    /**
     * @param scid the scid to set
     */
    public void setSCID(Integer scid) {
        this.scid = scid;
    }

    /**
     * @return the createdTime
     */
    public Long getCreatedTime() {
        return createdTime;
    }

    /**
     * @param createdTime the createdTime to set
     */
    public void setCreatedTime(Long createdTime) {
        this.createdTime = createdTime;
    }

    /**
     * @return the retiredTime
     */
    public Long getRetiredTime() {
        return retiredTime;
    }

    /**
     * @param retiredTime the retiredTime to set
     */
    public void setRetiredTime(Long retiredTime) {
        this.retiredTime = retiredTime;
    }

    public int compareTo(HistoricalTagInfo o) {
        if (!Objects.equals(o.getId(), getId())) {
            // Ids are compared by subtraction, so ids far apart can overflow int and give the
            // wrong sign; a null id on either side throws a NullPointerException.
            return getId() - o.getId();
        }

        // Entries with the same id are ordered by created time, oldest first; a null created time
        // throws on unboxing.
        return Long.compare(getCreatedTime(), o.getCreatedTime());
    }

    @Override
    public String toString() {
        // Null ids or other numbers print as "null", because %d accepts a null argument.
        return String.format("{id=%d, scid=%d, provid=%d, mode=%s, datatype=%s, created=%s, retired=%s}",
                getId(), getSCID(), getProviderId(), getQueryMode(), getDType(), getCreatedTime(), getRetiredTime());
    }

}
