/*
 * Mutable bean for one asset entry in a Nexus listing. It holds location fields (download URL,
 * path, id, repository), format and content type, timestamps and uploader details kept as raw
 * strings, a file size, blob store details, and nested Maven2 and NpmModule objects. Every field
 * has a plain getter and setter with no checks. equals, hashCode and toString each walk all
 * fifteen fields, so two items are equal only when every field matches. Changing a field through a
 * setter also changes the hash of an item already held in a hash-based collection.
 */
package com.alibaba.aone.maven_migration.model;

/**
 * Nexus Item
 */
public class NexusItem {
    /**
     * Each string field stays null until set, and equals treats null on both sides as a match.
     */
    private String downloadUrl;
    private String path;
    private String id;
    private String repository;
    private String format;
    private String contentType;
    /**
     * Timestamps stay as the strings received; nothing here parses or compares them as dates, so
     * equality works on exact text.
     */
    private String lastModified;
    private String lastDownloaded;
    private String uploader;
    private String uploaderIp;
    /**
     * A primitive long, so an item whose size was never set reports 0 rather than null.
     */
    private long fileSize;
    private String blobCreated;
    private String blobStoreName;

    /**
     * Nested metadata objects are compared, hashed and printed through their own equals, hashCode
     * and toString, so item equality depends on how those types define theirs.
     */
    private Maven2 maven2;
    private NpmModule npm;

    public String getDownloadUrl() {
        return this.downloadUrl;
    }

    public String getPath() {
        return this.path;
    }

    public String getId() {
        return this.id;
    }

    public String getRepository() {
        return this.repository;
    }

    public String getFormat() {
        return this.format;
    }

    public String getContentType() {
        return this.contentType;
    }

    public String getLastModified() {
        return this.lastModified;
    }

    public String getLastDownloaded() {
        return this.lastDownloaded;
    }

    public String getUploader() {
        return this.uploader;
    }

    public String getUploaderIp() {
        return this.uploaderIp;
    }

    public long getFileSize() {
        return this.fileSize;
    }

    public String getBlobCreated() {
        return this.blobCreated;
    }

    public String getBlobStoreName() {
        return this.blobStoreName;
    }

    public Maven2 getMaven2() {
        return this.maven2;
    }

    public NpmModule getNpm() {
        return this.npm;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setRepository(String repository) {
        this.repository = repository;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public void setLastDownloaded(String lastDownloaded) {
        this.lastDownloaded = lastDownloaded;
    }

    public void setUploader(String uploader) {
        this.uploader = uploader;
    }

    public void setUploaderIp(String uploaderIp) {
        this.uploaderIp = uploaderIp;
    }

    /**
     * No range check is made: any long, negative included, is stored as given.
     */
    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setBlobCreated(String blobCreated) {
        this.blobCreated = blobCreated;
    }

    public void setBlobStoreName(String blobStoreName) {
        this.blobStoreName = blobStoreName;
    }

    public void setMaven2(Maven2 maven2) {
        this.maven2 = maven2;
    }

    public void setNpm(NpmModule npm) {
        this.npm = npm;
    }

    /**
     * Compares the primitive size first, then each object field in declaration order, returning
     * false at the first mismatch. Two nulls count as equal, but one null against a value does
     * not.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof NexusItem)) return false;
        final NexusItem other = (NexusItem) o;
        // Calling the other side's canEqual lets a subclass that narrows canEqual reject plain
        // NexusItem instances, keeping equals symmetric.
        if (!other.canEqual(this)) return false;
        if (this.getFileSize() != other.getFileSize()) return false;
        final Object this$downloadUrl = this.getDownloadUrl();
        final Object other$downloadUrl = other.getDownloadUrl();
        if (this$downloadUrl == null ? other$downloadUrl != null : !this$downloadUrl.equals(other$downloadUrl))
            return false;
        final Object this$path = this.getPath();
        final Object other$path = other.getPath();
        if (this$path == null ? other$path != null : !this$path.equals(other$path)) return false;
        final Object this$id = this.getId();
        final Object other$id = other.getId();
        if (this$id == null ? other$id != null : !this$id.equals(other$id)) return false;
        final Object this$repository = this.getRepository();
        final Object other$repository = other.getRepository();
        if (this$repository == null ? other$repository != null : !this$repository.equals(other$repository))
            return false;
        final Object this$format = this.getFormat();
        final Object other$format = other.getFormat();
        if (this$format == null ? other$format != null : !this$format.equals(other$format)) return false;
        final Object this$contentType = this.getContentType();
        final Object other$contentType = other.getContentType();
        if (this$contentType == null ? other$contentType != null : !this$contentType.equals(other$contentType))
            return false;
        final Object this$lastModified = this.getLastModified();
        final Object other$lastModified = other.getLastModified();
        if (this$lastModified == null ? other$lastModified != null : !this$lastModified.equals(other$lastModified))
            return false;
        final Object this$lastDownloaded = this.getLastDownloaded();
        final Object other$lastDownloaded = other.getLastDownloaded();
        if (this$lastDownloaded == null ? other$lastDownloaded != null : !this$lastDownloaded.equals(other$lastDownloaded))
            return false;
        final Object this$uploader = this.getUploader();
        final Object other$uploader = other.getUploader();
        if (this$uploader == null ? other$uploader != null : !this$uploader.equals(other$uploader)) return false;
        final Object this$uploaderIp = this.getUploaderIp();
        final Object other$uploaderIp = other.getUploaderIp();
        if (this$uploaderIp == null ? other$uploaderIp != null : !this$uploaderIp.equals(other$uploaderIp))
            return false;
        final Object this$blobCreated = this.getBlobCreated();
        final Object other$blobCreated = other.getBlobCreated();
        if (this$blobCreated == null ? other$blobCreated != null : !this$blobCreated.equals(other$blobCreated))
            return false;
        final Object this$blobStoreName = this.getBlobStoreName();
        final Object other$blobStoreName = other.getBlobStoreName();
        if (this$blobStoreName == null ? other$blobStoreName != null : !this$blobStoreName.equals(other$blobStoreName))
            return false;
        final Object this$maven2 = this.getMaven2();
        final Object other$maven2 = other.getMaven2();
        if (this$maven2 == null ? other$maven2 != null : !this$maven2.equals(other$maven2)) return false;
        final Object this$npm = this.getNpm();
        final Object other$npm = other.getNpm();
        if (this$npm == null ? other$npm != null : !this$npm.equals(other$npm)) return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof NexusItem;
    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals in the same order, multiplying by 59 at each step and
        // adding 43 for each null, so equal items always produce equal hashes.
        final int PRIME = 59;
        int result = 1;
        final long $fileSize = this.getFileSize();
        // The long size is folded into an int by XOR-ing its high 32 bits with the whole value.
        // For fileSize 1024 the high bits are 0, the fold is 1024, and result becomes 1*59+1024 =
        // 1083.
        result = result * PRIME + (int) ($fileSize >>> 32 ^ $fileSize);
        final Object $downloadUrl = this.getDownloadUrl();
        result = result * PRIME + ($downloadUrl == null ? 43 : $downloadUrl.hashCode());
        final Object $path = this.getPath();
        result = result * PRIME + ($path == null ? 43 : $path.hashCode());
        final Object $id = this.getId();
        result = result * PRIME + ($id == null ? 43 : $id.hashCode());
        final Object $repository = this.getRepository();
        result = result * PRIME + ($repository == null ? 43 : $repository.hashCode());
        final Object $format = this.getFormat();
        result = result * PRIME + ($format == null ? 43 : $format.hashCode());
        final Object $contentType = this.getContentType();
        result = result * PRIME + ($contentType == null ? 43 : $contentType.hashCode());
        final Object $lastModified = this.getLastModified();
        result = result * PRIME + ($lastModified == null ? 43 : $lastModified.hashCode());
        final Object $lastDownloaded = this.getLastDownloaded();
        result = result * PRIME + ($lastDownloaded == null ? 43 : $lastDownloaded.hashCode());
        final Object $uploader = this.getUploader();
        result = result * PRIME + ($uploader == null ? 43 : $uploader.hashCode());
        final Object $uploaderIp = this.getUploaderIp();
        result = result * PRIME + ($uploaderIp == null ? 43 : $uploaderIp.hashCode());
        final Object $blobCreated = this.getBlobCreated();
        result = result * PRIME + ($blobCreated == null ? 43 : $blobCreated.hashCode());
        final Object $blobStoreName = this.getBlobStoreName();
        result = result * PRIME + ($blobStoreName == null ? 43 : $blobStoreName.hashCode());
        final Object $maven2 = this.getMaven2();
        result = result * PRIME + ($maven2 == null ? 43 : $maven2.hashCode());
        final Object $npm = this.getNpm();
        result = result * PRIME + ($npm == null ? 43 : $npm.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Prints every field, uploader and uploaderIp included, with nested objects rendered by
        // their own toString, so any string built from an item carries all of its data.
        return "NexusItem(downloadUrl=" + this.getDownloadUrl() + ", path=" + this.getPath() + ", id=" + this.getId() + ", repository=" + this.getRepository() + ", format=" + this.getFormat() + ", contentType=" + this.getContentType() + ", lastModified=" + this.getLastModified() + ", lastDownloaded=" + this.getLastDownloaded() + ", uploader=" + this.getUploader() + ", uploaderIp=" + this.getUploaderIp() + ", fileSize=" + this.getFileSize() + ", blobCreated=" + this.getBlobCreated() + ", blobStoreName=" + this.getBlobStoreName() + ", maven2=" + this.getMaven2() + ", npm=" + this.getNpm() + ")";
    }
}
