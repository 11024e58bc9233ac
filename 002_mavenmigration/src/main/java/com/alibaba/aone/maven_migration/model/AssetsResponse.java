/*
 * Holds one page of an asset listing, a list of NexusItem entries plus a continuation token
 * string, with value-based equals, hashCode and toString over both fields.
 */
package com.alibaba.aone.maven_migration.model;

import java.util.List;

/**
 * 仓库中的文件列表 返回类
 */
public class AssetsResponse {
    private List<NexusItem> items;
    private String continuationToken;

    public List<NexusItem> getItems() {
        return items;
    }

    public String getContinuationToken() {
        return continuationToken;
    }

    public void setItems(List<NexusItem> items) {
        this.items = items;
    }

    public void setContinuationToken(String continuationToken) {
        this.continuationToken = continuationToken;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof AssetsResponse)) return false;
        final AssetsResponse other = (AssetsResponse) o;
        // Asking the other object's canEqual lets a subclass that narrows canEqual refuse equality
        // with plain instances, which keeps equals symmetric.
        if (!other.canEqual(this)) return false;
        final Object this$items = this.getItems();
        final Object other$items = other.getItems();
        if (this$items == null ? other$items != null : !this$items.equals(other$items)) return false;
        final Object this$continuationToken = this.getContinuationToken();
        final Object other$continuationToken = other.getContinuationToken();
        if (this$continuationToken == null ? other$continuationToken != null : !this$continuationToken.equals(other$continuationToken))
            return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof AssetsResponse;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $items = this.getItems();
        // Each null field adds 43 instead of a hash, so with both fields null the result is
        // (1*59+43)*59+43 = 6061.
        result = result * PRIME + ($items == null ? 43 : $items.hashCode());
        final Object $continuationToken = this.getContinuationToken();
        result = result * PRIME + ($continuationToken == null ? 43 : $continuationToken.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // The items list prints through its own toString, which renders each NexusItem with the
        // full field dump defined in that class.
        return "AssetsResponse(items=" + this.getItems() + ", continuationToken=" + this.getContinuationToken() + ")";
    }
}
