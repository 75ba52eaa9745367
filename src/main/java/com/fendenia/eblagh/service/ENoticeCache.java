/*
 * ORMLite table of notices saved locally under a cache list type. Each row is a copy of an ENotice
 * stamped with the time it was cached.
 */
package com.fendenia.eblagh.service;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = "ENoticeCache")
public class ENoticeCache extends ENotice {

    public static enum CacheType {
        FAVORITES;
    }

    /**
     * Column names are exposed as constants for use in queries on list type and cache time.
     */
    public static final String PROPERTY_LIST_TYPE = "ListType";
    public static final String PROPERTY_CACHE_TIME = "CacheTime";

    /**
     * ENUM_INTEGER stores the constant's ordinal, so FAVORITES is stored as 0 and new constants
     * must be added after it.
     */
    @DatabaseField(columnName = PROPERTY_LIST_TYPE, dataType = DataType.ENUM_INTEGER, index = true)
    private CacheType cacheType;

    @DatabaseField(columnName = PROPERTY_CACHE_TIME, dataType = DataType.DATE_LONG)
    private Date cacheTime;

    public ENoticeCache() {
        super();
    }

    public ENoticeCache(ENotice source, CacheType cacheType) {
        super(source);
        this.cacheType = cacheType;
        // Each copy reads the clock itself, so a list converted by fromNoticeList can carry
        // slightly increasing times in the order given.
        cacheTime = Calendar.getInstance().getTime();
    }

    public static List<ENoticeCache> fromNoticeList(List<ENotice> source, CacheType cacheType) {
        List<ENoticeCache> result = new ArrayList<>(source.size());
        for (ENotice enotice : source) {
            result.add(new ENoticeCache(enotice, cacheType));
        }
        return result;
    }

}
