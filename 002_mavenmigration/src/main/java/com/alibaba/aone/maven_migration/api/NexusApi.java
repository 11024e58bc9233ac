/*
 * Copies packages from a Nexus source repository into a target repository. getAssets lets a caller
 * page through the source repository's asset list with a continuation token. Each listed item can
 * then go to upload, which downloads the file and passes its bytes to PackagesApi, or to
 * uploadNpm, which republishes npm metadata one version at a time with tarball links rewritten.
 * Every GET opens its own HTTP client and sends the source credentials as a Basic header. The
 * target options go to a new PackagesApi on each call, so the only state kept between calls is the
 * two option objects.
 */
package com.alibaba.aone.maven_migration.api;

import com.alibaba.aone.maven_migration.model.AssetsResponse;
import com.alibaba.aone.maven_migration.model.NexusItem;
import com.alibaba.aone.maven_migration.options.RepoOptions;
import com.alibaba.aone.maven_migration.options.SourceRepoOptions;
import com.alibaba.aone.maven_migration.util.PathUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NexusApi {

    private static final Logger LOGGER = LoggerFactory.getLogger(NexusApi.class);
    /**
     * Format names are compared with an item's format ignoring case, so "Maven2" also matches.
     */
    public static final String MAVEN_2 = "maven2";
    public static final String NPM = "npm";

    /**
     * Source side: supplies the Nexus host, the repository id and the credentials used for every
     * download.
     */
    private SourceRepoOptions sourceRepoOptions;

    /**
     * Target side: handed unchanged to PackagesApi for uploads and the credential check.
     */
    private RepoOptions repoOptions;

    public static final String GET_ASSETS_URL = "%sservice/rest/v1/assets?repository=%s";


    public NexusApi(SourceRepoOptions sourceRepoOptions, RepoOptions repoOptions) {
        this.sourceRepoOptions = sourceRepoOptions;
        this.repoOptions = repoOptions;
    }

    /**
     * Returns one page of assets, or null on a 401 or 403, any other non-200 code, or an I/O
     * failure, so a caller cannot tell these cases apart from the result alone.
     */
    public AssetsResponse getAssets(String nextToken) {
        try (CloseableHttpClient client = HttpClients.custom().build()) {
            String nexusHost = sourceRepoOptions.getNexusHost();
            if (!nexusHost.endsWith("/")) {
                nexusHost = nexusHost + "/";
            }
            String getAssetsUrl = String.format(GET_ASSETS_URL, nexusHost, sourceRepoOptions.getRepoId());
            // A null or empty token asks for the first page; otherwise the token from the previous
            // response selects the next one.
            if (StringUtils.isNotEmpty(nextToken)) {
                getAssetsUrl += "&continuationToken=" + nextToken;
            }
            HttpGet request = new HttpGet(getAssetsUrl);
            request.setHeader("Authorization", getBasicHeaderValue());
            LOGGER.info("call nexus api url: " + getAssetsUrl);
            CloseableHttpResponse response = client.execute(request);
            int responseCode = response.getStatusLine().getStatusCode();
            LOGGER.info("response code from repo server: " + responseCode);
            if (responseCode == HttpStatus.SC_OK) {
                LOGGER.info("get response successfully");
                return JSON.parseObject(EntityUtils.toString(response.getEntity()), AssetsResponse.class);
            }
            if (responseCode == HttpStatus.SC_FORBIDDEN || responseCode == HttpStatus.SC_UNAUTHORIZED) {
                LOGGER.error("error: repo authentication fail, please check your username or password");
                return null;
            }
            LOGGER.error("error: call nexus api fail");
        } catch (IOException e) {
            LOGGER.error("call remote fail", e);
        }
        return null;
    }

    /**
     * Items in any format other than maven2 or npm are ignored. Every path returns null, including
     * a successful upload.
     */
    public String upload(boolean dryrun, NexusItem item) {
        PackagesApi packagesApi = new PackagesApi(repoOptions);
        if (item.getFormat().equalsIgnoreCase(MAVEN_2) || item.getFormat().equalsIgnoreCase(NPM)) {
            String path = item.getPath();
            // The dry-run check comes before the download, so a dry run makes no network request.
            if (dryrun) {
                LOGGER.info("dryrun mode, skip to upload file");
                return null;
            }
            String downloadUrl = item.getDownloadUrl();
            try (CloseableHttpClient client = HttpClients.custom().build()) {
                HttpGet request = new HttpGet(downloadUrl);
                request.setHeader("Authorization", getBasicHeaderValue());
                CloseableHttpResponse response = client.execute(request);
                // A non-200 download is skipped without a log entry and nothing is uploaded for
                // that item.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    InputStream inputStream = response.getEntity().getContent();
                    // The whole file is buffered in memory in 1024-byte reads, because
                    // PackagesApi.upload takes a byte array.
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = inputStream.read(buffer)) != -1) {
                        byteArrayOutputStream.write(buffer, 0, length);
                    }
                    packagesApi.upload(byteArrayOutputStream.toByteArray(), path);
                }
            } catch (IOException e) {
                LOGGER.error("download assets {} fail", downloadUrl, e);
            }
        }
        return null;
    }


    /**
     * Only npm items are handled. The item's download URL is expected to return the package
     * metadata document, whose "versions" map drives one upload per version.
     */
    public String uploadNpm(boolean dryrun, NexusItem item) {
        PackagesApi packagesApi = new PackagesApi(repoOptions);
        if (item.getFormat().equalsIgnoreCase(NPM)) {
            String path = item.getPath();
            // Drops the first character of the path, so "/lodash" gives the module name "lodash".
            String moduleName = path.substring(1);
            try {
                String moduleMetadata = getResponseBody(item.getDownloadUrl());
                if (StringUtils.isNotEmpty(moduleMetadata)) {
                    // The metadata is parsed twice: this copy is read to iterate the versions, and
                    // jsonForUpload below is the envelope that gets rewritten and sent.
                    JSONObject moduleDataJson = JSONObject.parseObject(moduleMetadata);
                    JSONObject jsonForUpload = JSONObject.parseObject(moduleMetadata);

                    JSONObject versions = moduleDataJson.getJSONObject("versions");
                    if (null != versions) {
                        Set<String> keySets = versions.keySet();
                        for (String key : keySets) {
                            JSONObject versionJson = versions.getJSONObject(key);
                            // Each version's dist.tarball still points at the source server; it is
                            // downloaded from there before being rewritten.
                            String tarballUrl = versionJson.getJSONObject("dist").getString("tarball");
                            byte[] tarballData = getByteResponseBody(tarballUrl);
                            if (tarballData != null) {
                                // The tarball link is pointed at the target repository, and the
                                // change is made in place inside versionJson before that object is
                                // wrapped for upload.
                                String newTarballUrl = PathUtil.getTarballUrl(repoOptions.getRepoUrl(), tarballUrl, moduleName, key);
                                versionJson.getJSONObject("dist").put("tarball", newTarballUrl);

                                // The envelope carries only the current version, so each upload
                                // publishes a single version and its tarball.
                                JSONObject newVersions = new JSONObject();
                                newVersions.put(key, versionJson);

                                jsonForUpload.put("versions", newVersions);

                                JSONObject attachments = new JSONObject();
                                JSONObject tgz = new JSONObject();
                                tgz.put("content_type", "application/octet-stream");
                                tgz.put("data", tarballData);
                                // The tarball bytes are attached under a path built from the
                                // source URL, module name and version.
                                attachments.put(PathUtil.getTarballPath(tarballUrl, moduleName, key), tgz);

                                jsonForUpload.put("_attachments", attachments);
                                // The source's revision and time data are removed before sending,
                                // so only the version, its tarball and the remaining metadata are
                                // published.
                                jsonForUpload.remove("_rev");
                                jsonForUpload.remove("time");
                            } else {
                                // No stale document is published under this version's key.
                                LOGGER.error("download tarball {} fail, skip version {}", tarballUrl, key);
                                continue;
                            }
                            LOGGER.info("upload npm module {} version {}", moduleName, key);
                            // Dry run stops at the first version whose tarball was downloaded.
                            if (dryrun) {
                                LOGGER.info("dryrun mode, skip to upload file");
                                return null;
                            }
                            // jsonForUpload is reused for every version; each pass overwrites
                            // "versions" and "_attachments", so nothing from an earlier version is
                            // carried over.
                            packagesApi.uploadNpmData(jsonForUpload.toJSONString(), path, key);
                        }
                    }
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return null;
    }

    /**
     * Returns the response body as text on a 200, and null on any other status or on any
     * exception, which is logged here rather than thrown.
     */
    public String getResponseBody(String url) throws IOException {
        try (CloseableHttpClient client = HttpClients.custom().build()) {
            HttpGet request = new HttpGet(url);
            request.setHeader("Authorization", getBasicHeaderValue());
            CloseableHttpResponse response = client.execute(request);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                return EntityUtils.toString(response.getEntity());
            }
        } catch (Exception e) {
            LOGGER.error("download assets {} fail", url, e);
        }
        return null;
    }

    /**
     * Same as getResponseBody but returns raw bytes, which binary tarballs need. Null means the
     * download failed.
     */
    public byte[] getByteResponseBody(String url) throws IOException {
        try (CloseableHttpClient client = HttpClients.custom().build()) {
            HttpGet request = new HttpGet(url);
            request.setHeader("Authorization", getBasicHeaderValue());
            CloseableHttpResponse response = client.execute(request);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                return EntityUtils.toByteArray(response.getEntity());
            }
        } catch (Exception e) {
            LOGGER.error("download assets {} fail", url, e);
        }
        return null;
    }

    /**
     * Checks the target repository's credentials, not the source's, by delegating to a fresh
     * PackagesApi.
     */
    public boolean checkTargetRepoCredential() {
        PackagesApi packagesApi = new PackagesApi(repoOptions);
        return packagesApi.checkCredential();
    }

    /**
     * Builds a provider that offers the source username and password for any host and realm.
     */
    private CredentialsProvider getCredentialsProvider() {
        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        credentialsProvider.setCredentials(AuthScope.ANY,
                new UsernamePasswordCredentials(sourceRepoOptions.getRepoUsername(),
                        sourceRepoOptions.getRepoPassword()));
        return credentialsProvider;
    }

    /**
     * Encodes "username:password" in Base64, so "u:p" gives "Basic dTpw". Characters outside
     * US-ASCII become "?" before encoding.
     */
    private String getBasicHeaderValue() {
        String auth = sourceRepoOptions.getRepoUsername() + ":" + sourceRepoOptions.getRepoPassword();
        byte[] encodedAuth = Base64.encodeBase64(auth.getBytes(Charset.forName("US-ASCII")));
        return "Basic " + new String(encodedAuth);
    }
}
