/*
 * Holds one caller's request attributes (region, locale, time zone, staff id, gray-traffic flag
 * and free-form user properties) in a serializable object. The current instance lives in a
 * TransmittableThreadLocal, which carries values into threads and tasks that library wraps.
 * Readers call getContext, writers either mutate that instance or swap it with setContext, and
 * removeContext clears it. The constants name the cookie, header and key strings under which these
 * values travel.
 */
package com.alibaba.aone.framework.context;

import com.alibaba.ttl.TransmittableThreadLocal;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class AoneContext implements Serializable {

    /**
     * cookie key of region
     */
    @Deprecated
    public static final String COOKIE_KEY_REGION_DEPRECATED = "ak_region_id";

    /**
     * cookie key of region
     */
    public static final String COOKIE_KEY_REGION = "ak_regoin_id";
    /**
     * cookie key of locale
     */
    public static final String COOKIE_KEY_LOCALE = "ak_user_locale";
    /**
     * cookie key of timezone
     */
    public static final String COOKIE_KEY_TIMEZONE = "ak_user_timezone";
    /**
     * cookie key of staffId
     */
    public static final String COOKIE_KEY_STAFF_ID = "ak_user_staff_id";

    /**
     * header key of region id
     */
    public static final String HEADER_KEY_REGION_ID = "Ao-Region-Id";
    /**
     * header key of region
     */
    public static final String HEADER_KEY_REGION = "Ao-Region";
    /**
     * header key of region name
     */
    public static final String HEADER_KEY_REGION_NAME = "Ao-Region-Name";
    /**
     * header key of staffId
     */
    public static final String HEADER_KEY_STAFF_ID = "Ao-User-Staff-Id";
    /**
     * header key of locale
     */
    public static final String HEADER_KEY_USER_LOCALE = "Ao-User-Locale";
    /**
     * header key of timezone
     */
    public static final String HEADER_KEY_USER_TIMEZONE = "Ao-User-Timezone";
    /**
     * header key of userProperties
     */
    public static final String HEADER_KEY_USER_PROPERTIES = "Ao-User-Properties";
    /**
     * 灰度流量标，来标示是请求，默认false
     */
    public static final String HEADER_KEY_GRAY_TRAFFIC = "Ao-Gray-Traffic";

    /**
     * Plain key names; toString uses those from KEY_REGION through KEY_GRAY_TRAFFIC as labels for
     * the matching fields.
     */
    public static final String KEY_AONE_CONTEXT = "aoneContext";
    public static final String KEY_REGION = "region";
    public static final String KEY_REGION_ID = "regionId";
    public static final String KEY_REGION_NAME = "regionName";
    public static final String KEY_LOCALE = "locale";
    public static final String KEY_TIMEZONE = "timezone";
    public static final String KEY_STAFF_ID = "staffId";
    public static final String KEY_GRAY_TRAFFIC = "grayTraffic";

    /**
     * initialValue makes get() create an empty context lazily, so callers need no null check
     * unless null was set explicitly. The true argument keeps an explicitly set null, which TTL
     * would otherwise treat as remove().
     */
    private static final TransmittableThreadLocal<AoneContext> LOCAL = new TransmittableThreadLocal<AoneContext>(true) {
        @Override
        protected AoneContext initialValue() {
            return new AoneContext();
        }
    };

    /**
     * Later calls in the same thread return the same instance until it is set or removed, so
     * changes made through one caller are seen by the next.
     */
    public static AoneContext getContext() {
        return LOCAL.get();
    }

    public static void setContext(AoneContext context) {
        LOCAL.set(context);
    }

    /**
     * After removal the next getContext runs initialValue again and returns a fresh empty context,
     * not null.
     */
    public static void removeContext() {
        LOCAL.remove();
    }

    /**
     * 地域编码
     */
    private String region;
    /**
     * 地域ID
     */
    private Integer regionId;
    /**
     * 地域名称
     */
    private String regionName;

    /**
     * locale
     */
    private Locale locale;

    /**
     * timeZone
     */
    private TimeZone timeZone;

    /**
     * 用户工号
     */
    private String staffId;

    /**
     * Boxed so that null means "not set"; booleanOfGrayTraffic folds null into false.
     */
    private Boolean grayTraffic;

    /**
     * Starts empty, but setUserProperties can replace it with null, which is why putUserProperty,
     * getUserProperty and toString all check for null.
     */
    private Map<String, Object> userProperties = new HashMap<>();

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public Integer getRegionId() {
        return regionId;
    }

    public void setRegionId(Integer regionId) {
        this.regionId = regionId;
    }

    public String getRegionName() {
        return regionName;
    }

    public void setRegionName(String regionName) {
        this.regionName = regionName;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public String getStaffId() {
        return staffId;
    }

    public void setStaffId(String staffId) {
        this.staffId = staffId;
    }

    public Boolean getGrayTraffic() {
        return grayTraffic;
    }

    public void setGrayTraffic(Boolean grayTraffic) {
        this.grayTraffic = grayTraffic;
    }

    /**
     * Example: null gives false, Boolean.FALSE gives false, and only Boolean.TRUE gives true.
     */
    public boolean booleanOfGrayTraffic() {
        return Boolean.TRUE.equals(this.grayTraffic);
    }

    /**
     * Stores the caller's map itself, so later changes the caller makes to that map show up here,
     * and a null argument is kept as null.
     */
    public void setUserProperties(Map<String, Object> userProperties) {
        this.userProperties = userProperties;
    }

    public Map<String, Object> getUserProperties() {
        return userProperties;
    }

    /**
     * Null keys and null values are silently dropped; a null map is replaced by a new one. Returns
     * this for chaining.
     */
    public AoneContext putUserProperty(String key, Object value) {
        if (key != null && value != null) {
            if (userProperties == null) {
                userProperties = new HashMap<>();
            }
            userProperties.put(key, value);
        }
        return this;
    }

    public Object getUserProperty(String key) {
        // A null map gives null, the same answer as a missing key.
        return userProperties == null ? null : userProperties.get(key);
    }

    /**
     * Example: region "cn" with everything else unset gives "aoneContext[region=cn,
     * grayTraffic=false]".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (region != null) {
            sb.append(KEY_REGION).append('=').append(region).append(", ");
        }
        if (regionId != null) {
            sb.append(KEY_REGION_ID).append('=').append(regionId).append(", ");
        }
        if (regionName != null) {
            sb.append(KEY_REGION_NAME).append('=').append(regionName).append(", ");
        }
        if (locale != null) {
            sb.append(KEY_LOCALE).append('=').append(locale).append(", ");
        }
        if (timeZone != null) {
            // Prints the zone's display name in US English rather than its ID, so two zone IDs can
            // print alike.
            sb.append(KEY_TIMEZONE).append('=')
                    .append(timeZone.getDisplayName(Locale.US)).append(", ");
        }
        if (staffId != null) {
            sb.append(KEY_STAFF_ID).append('=').append(staffId).append(", ");
        }
        // Always appended, with no trailing separator, so each earlier field ends in ", " and each
        // user property starts with ", ".
        sb.append(KEY_GRAY_TRAFFIC).append('=').append(booleanOfGrayTraffic());
        if (userProperties != null && !userProperties.isEmpty()) {
            // HashMap iteration order is unspecified, so the order of properties in the output can
            // vary.
            for (Map.Entry<String, Object> entry : userProperties.entrySet()) {
                sb.append(", ").append(entry.getKey()).append('=').append(entry.getValue());
            }
        }
        if (sb.length() == 0) {
            sb.append("empty");
        }
        sb.insert(0, "aoneContext[").append(']');
        return sb.toString();
    }
}
