/*
 * Migrates one npm module from a source registry to the target repository. uploadNpm fetches the
 * module's metadata document, then for each version downloads its tarball, points the tarball URL
 * at the target and publishes a single-version document with the tarball attached through
 * PackagesApi. getResponseBody and getByteResponseBody are the text and binary GET helpers; both
 * send the same Basic credentials and return null on a non-200 status or any exception. The source
 * URL and credentials are fixed at construction, and RepoOptions only describes the target.
 */
package com.alibaba.aone.maven_migration.api;

import com.alibaba.aone.maven_migration.options.RepoOptions;
import com.alibaba.aone.maven_migration.util.PathUtil;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonNpmApi {

    private final String sourceRepoUrl;
    private final String sourceRepoUsername;
    private final String sourceRepoPassword;
    private RepoOptions repoOptions;

    private static final Logger LOGGER = LoggerFactory.getLogger(CommonNpmApi.class);

    public CommonNpmApi(String sourceRepoUrl, String sourceRepoUsername, String sourceRepoPassword, RepoOptions repoOptions){
        this.sourceRepoUrl = sourceRepoUrl;
        this.sourceRepoUsername = sourceRepoUsername;
        this.sourceRepoPassword = sourceRepoPassword;
        this.repoOptions = repoOptions;
    }


    /**
     * Always returns null, so its effect lies only in the uploads. Metadata is read from the URL
     * PathUtil.getUrl builds from the source URL and module name. Empty or missing metadata, or a
     * document with no versions, means nothing is uploaded, and an IOException reaching the catch
     * is rethrown unchecked, ending the whole module.
     */
    public String uploadNpm(boolean dryrun, String moduleName) {

        PackagesApi packagesApi = new PackagesApi(repoOptions);

        try {
            String moduleMetadata = getResponseBody(PathUtil.getUrl(sourceRepoUrl,moduleName));
            
            if (StringUtils.isNotEmpty(moduleMetadata)){
                
                // The metadata is parsed twice so that the version objects read from
                // moduleDataJson stay apart from the upload document, whose versions map is
                // replaced on each pass.
                JSONObject moduleDataJson = JSONObject.parseObject(moduleMetadata);//用于存储npm包的整个响应
                JSONObject jsonForUpload = JSONObject.parseObject(moduleMetadata);//用于上传
                JSONObject versions = moduleDataJson.getJSONObject("versions");

                if (versions!=null){
                    Set<String> keySets = versions.keySet();
                    for (String key : keySets){
                        JSONObject versionJson = versions.getJSONObject(key);
                        // Each version entry is expected to carry a dist object with a tarball
                        // URL.
                        String tarballUrl = versionJson.getJSONObject("dist").getString("tarball");
                        byte[] tarballData = getByteResponseBody(tarballUrl);

                        // A version whose tarball can't be downloaded is skipped, so no stale
                        // document is published under its key.
                        if (tarballData!=null){
                            // The rewritten URL is written back into versionJson, so the published
                            // document points at the migrated copy rather than the source
                            // registry.
                            String newTarballUrl = PathUtil.getTarballUrl(repoOptions.getRepoUrl(), tarballUrl,moduleName,key);
                            versionJson.getJSONObject("dist").put("tarball",newTarballUrl);

                            // jsonForUpload is reused across passes, and versions and _attachments
                            // are replaced each time, so every upload carries exactly one version
                            // and its one tarball.
                            JSONObject newVersions = new JSONObject();//jsonForUpload中versions内关于当前版本的json对象
                            newVersions.put(key,versionJson);
                            jsonForUpload.put("versions",newVersions);

                            JSONObject _attachments = new JSONObject();
                            JSONObject tgz = new JSONObject();
                            tgz.put("content_type","application/octet-stream");//文件类型
                            tgz.put("data",tarballData);//二进制数据
                            // The attachment is named by PathUtil.getTarballPath from the same
                            // tarball URL, module and version used for the new URL.
                            _attachments.put(PathUtil.getTarballPath(tarballUrl, moduleName, key), tgz);//文件名
                            jsonForUpload.put("_attachments",_attachments);

                            // Dropping _rev and time keeps the source registry's revision and
                            // publish times out of the document sent to the target.
                            jsonForUpload.remove("_rev");
                            jsonForUpload.remove("time");

                        } else {
                            LOGGER.error("download tarball {} fail, skip version {}", tarballUrl, key);
                            continue;
                        }

                        LOGGER.info("upload npm module {} version {}",moduleName,key);
                        // In dry-run mode the method returns after logging the first version whose
                        // tarball was downloaded, so no later version is visited.
                        if (dryrun) {
                            LOGGER.info("dryrun mode, skip to upload file");
                            return null;
                        }
                        // Each version goes up in its own call, keyed by module name and version.
                        packagesApi.uploadNpmData(jsonForUpload.toJSONString(),moduleName,key);
                        
                    }
                }
            }


        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        return null;
    }

    /**
     * Returns the body as text on a 200 response and null otherwise. Every exception, IO errors
     * included, is caught and logged here, so callers get null rather than an exception.
     */
    public String getResponseBody(String url) throws IOException {
        try (CloseableHttpClient client = HttpClients.custom().build()){
            HttpGet request = new HttpGet(url);
            request.setHeader("Authorization", getBasicHeaderValue());
            CloseableHttpResponse response = client.execute(request);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
                return EntityUtils.toString(response.getEntity());
            }
        } catch (Exception e) {
            LOGGER.error("download assets {} fail",url,e);
        }
        return null;
    }

    /**
     * Binary form of getResponseBody, used for tarballs; a null result means a non-200 response or
     * a logged failure, and uploadNpm then skips that version.
     */
    public byte[] getByteResponseBody(String url) throws IOException {
        try (CloseableHttpClient client = HttpClients.custom().build()){
            HttpGet request = new HttpGet(url);
            request.setHeader("Authorization", getBasicHeaderValue());
            CloseableHttpResponse response = client.execute(request);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
                return EntityUtils.toByteArray(response.getEntity());
            }
        } catch (Exception e) {
            LOGGER.error("download assets {} fail",url,e);
        }
        return null;
    }
    
    /**
     * Uses the same Basic scheme as ArtifactoryApi, but takes the credentials passed to the
     * constructor instead of an options object.
     */
    private String getBasicHeaderValue() {
        String auth = sourceRepoUsername + ":" + sourceRepoPassword;
        byte[] encodedAuth = Base64.encodeBase64(auth.getBytes(Charset.forName("US-ASCII")));
        return "Basic " + new String(encodedAuth);
    }
}
