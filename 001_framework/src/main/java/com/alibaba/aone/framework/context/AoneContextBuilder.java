/*
 * Fluent builder that gathers the same fields as AoneContext and copies them into a new instance
 * in build(). The private constructor makes newBuilder the only entry point. Each setter returns
 * the builder, so calls chain and a later call to the same setter overwrites the earlier value.
 */
package com.alibaba.aone.framework.context;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class AoneContextBuilder {

    private String region;
    private Integer regionId;
    private String regionName;
    private Locale locale;
    private TimeZone timeZone;
    private String staffId;
    private Boolean grayTraffic;

    private Map<String, Object> userProperties = new HashMap<>();

    private AoneContextBuilder() {
    }

    public static AoneContextBuilder newBuilder() {
        return new AoneContextBuilder();
    }

    public AoneContextBuilder region(String region) {
        this.region = region;
        return this;
    }

    public AoneContextBuilder regionId(Integer regionId) {
        this.regionId = regionId;
        return this;
    }

    public AoneContextBuilder regionName(String regionName) {
        this.regionName = regionName;
        return this;
    }

    /**
     * Builds the Locale from the two parts, so the language and country strings are passed through
     * as given.
     */
    public AoneContextBuilder locale(String language, String country) {
        this.locale = new Locale(language, country);
        return this;
    }

    public AoneContextBuilder locale(Locale locale) {
        this.locale = locale;
        return this;
    }

    public AoneContextBuilder timeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
        return this;
    }

    /**
     * TimeZone.getTimeZone falls back to GMT for an unknown ID instead of failing, so a mistyped
     * ID silently yields GMT.
     */
    public AoneContextBuilder timeZone(String timeZoneId) {
        this.timeZone = TimeZone.getTimeZone(timeZoneId);
        return this;
    }

    public AoneContextBuilder staffId(String staffId) {
        this.staffId = staffId;
        return this;
    }

    /**
     * Takes a primitive, so once this is called the built context holds a non-null flag; if it is
     * never called, the flag stays null.
     */
    public AoneContextBuilder grayTraffic(boolean grayTraffic) {
        this.grayTraffic = grayTraffic;
        return this;
    }

    /**
     * Null keys or values are skipped without error.
     */
    public AoneContextBuilder putUserProperty(String key, Object value) {
        if (key != null && value != null) {
            userProperties.put(key, value);
        }
        return this;
    }

    public AoneContext build() {
        AoneContext aoneContext = new AoneContext();
        aoneContext.setRegion(region);
        aoneContext.setRegionId(regionId);
        aoneContext.setRegionName(regionName);
        aoneContext.setLocale(locale);
        aoneContext.setTimeZone(timeZone);
        aoneContext.setStaffId(staffId);
        aoneContext.setGrayTraffic(grayTraffic);
        // Hands over the builder's own map rather than a copy, so putUserProperty calls on the
        // same builder after build() also change contexts already built.
        aoneContext.setUserProperties(userProperties);
        return aoneContext;
    }

}
