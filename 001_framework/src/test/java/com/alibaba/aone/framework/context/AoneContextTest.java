/*
 * Pins down how AoneContext behaves per thread: a value set on the calling thread reaches tasks of
 * a TTL-wrapped pool, and getContext creates a context lazily and keeps it until removeContext. An
 * explicit null stays null, and toString prints fields in a fixed order. The user properties map
 * of a builder is shared by every context it builds. The hook after each test removes the context,
 * so a value left by one test cannot leak into the next test run on the same thread.
 */
package com.alibaba.aone.framework.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.alibaba.ttl.threadpool.TtlExecutors;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AoneContextTest {

    @AfterEach
    void clear() {
        AoneContext.removeContext();
    }

    @Test
    void contextSetOnOneThreadReachesTaskOfTtlWrappedExecutor() throws Exception {
        ExecutorService pool = TtlExecutors.getTtlExecutorService(Executors.newFixedThreadPool(1));
        try {
            // The pool thread exists before the context is set, so only TTL can carry the value.
            pool.submit(AoneContext::getContext).get();
            AoneContext.setContext(AoneContextBuilder.newBuilder().region("cn").staffId("42").build());
            // The task runs on the pool's only thread, and getStaffId gives "42" there only if the
            // value set on this thread was carried into the task.
            assertEquals("42", pool.submit(() -> AoneContext.getContext().getStaffId()).get());

            // A second value with another region checks that each submit carries the value current
            // at that moment, not one captured earlier.
            AoneContext.setContext(AoneContextBuilder.newBuilder().region("us").build());
            assertEquals("us", pool.submit(() -> AoneContext.getContext().getRegion()).get());
        } finally {
            pool.shutdownNow();
        }
    }

    @Test
    void getContextIsLazyRemoveStartsFreshAndNullStaysNull() {
        AoneContext first = AoneContext.getContext();
        assertNotNull(first);
        // With nothing set, two calls return one instance, so the first call creates the context
        // and later calls reuse it.
        assertSame(first, AoneContext.getContext());
        first.setRegion("cn");

        AoneContext.removeContext();
        AoneContext fresh = AoneContext.getContext();
        // After removeContext the next get builds a new context, and the region set on the old one
        // is gone.
        assertNotSame(first, fresh);
        assertNull(fresh.getRegion());

        // A null set on purpose is kept as null and is not replaced by a fresh context on the next
        // get.
        AoneContext.setContext(null);
        assertNull(AoneContext.getContext());
    }

    @Test
    void toStringListsSetFieldsThenGrayTrafficThenUserProperties() {
        // An empty context prints only grayTraffic, so unset fields are left out while the boolean
        // shows even when false.
        assertEquals("aoneContext[grayTraffic=false]", new AoneContext().toString());
        assertEquals("aoneContext[region=cn, regionId=1, grayTraffic=false]",
                AoneContextBuilder.newBuilder().region("cn").regionId(1).build().toString());

        AoneContext context = AoneContextBuilder.newBuilder().staffId("7").locale("zh", "CN")
                .grayTraffic(true).build();
        // LinkedHashMap keeps a before b, and the expected string relies on the user properties
        // printing in insertion order after grayTraffic.
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("a", 1);
        properties.put("b", "x");
        context.setUserProperties(properties);
        assertEquals("aoneContext[locale=zh_CN, staffId=7, grayTraffic=true, a=1, b=x]", context.toString());
    }

    @Test
    void builderSharesItsUserPropertiesAndDropsNulls() {
        // Both the null key and the null value are dropped, so only k is left.
        AoneContextBuilder builder = AoneContextBuilder.newBuilder().putUserProperty("k", "v")
                .putUserProperty(null, "v").putUserProperty("n", null);
        AoneContext one = builder.build();
        AoneContext two = builder.build();
        assertEquals(Map.of("k", "v"), one.getUserProperties());

        builder.putUserProperty("later", 1);
        one.putUserProperty("fromOne", 2).putUserProperty("skip", null);
        // Changes made after build through the builder and through context one both show in
        // context two, so the builder and its contexts share one map, and a null value is still
        // dropped there.
        assertEquals(Map.of("k", "v", "later", 1, "fromOne", 2), two.getUserProperties());
    }
}
