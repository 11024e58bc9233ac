/*
 * Copies files out of an Artifactory repository into the target repository described by
 * RepoOptions. getAssets pages through the source repository's item list with an AQL query and
 * returns the parsed ArtifactoryResponse, or null on any failure. A caller then passes each listed
 * item to upload, which downloads it with the same Basic credentials and hands the bytes to
 * PackagesApi. Each call builds its own HTTP client, closed by try-with-resources, and calls share
 * only the two option objects given to the constructor.
 */
package com.alibaba.aone.maven_migration.api;

import com.alibaba.aone.maven_migration.model.ArtifactoryItem;
import com.alibaba.aone.maven_migration.model.ArtifactoryResponse;
import com.alibaba.aone.maven_migration.options.ArtifactorySourceOptions;
import com.alibaba.aone.maven_migration.options.RepoOptions;
import com.alibaba.aone.maven_migration.util.PathUtil;
import com.alibaba.fastjson.JSON;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArtifactoryApi {

    private static final Logger LOGGER = LoggerFactory.getLogger(ArtifactoryApi.class);
    /**
     * Supplies the host, repo id and credentials for every request made here, while repoOptions is
     * only handed on to PackagesApi.
     */
    private ArtifactorySourceOptions sourceRepoOptions;
    private RepoOptions repoOptions;

    
    public ArtifactoryApi(ArtifactorySourceOptions sourceRepoOptions, RepoOptions repoOptions){
        this.sourceRepoOptions = sourceRepoOptions;
        this.repoOptions = repoOptions;
        
    }

    public static final String SEARCH_API = "%sapi/search/aql";

    /**
     * Returns one page of at most 10000 items starting at offset; for example, offset 20000 asks
     * for items 20000 to 29999. It returns null on a non-200 status or an IO error after logging
     * which one, so callers must check for null.
     */
    public ArtifactoryResponse getAssets(long offset){
        try(CloseableHttpClient client = HttpClients.custom().build()){
            String artifactoryHost = sourceRepoOptions.getArtifactoryHost();
            // Without the slash the formatted URL would run the host straight into "api", giving
            // "…/artifactoryapi/search/aql".
            if (!artifactoryHost.endsWith("/")){
                artifactoryHost = artifactoryHost + "/";
            }
            String getAssetsUrl = String.format(SEARCH_API, artifactoryHost);
            HttpPost request = new HttpPost(getAssetsUrl);
            request.setHeader("Authorization", getBasicHeaderValue());
            request.setHeader("Content-Type", "text/plain");
            // The AQL body keeps only items whose repo equals the configured id, and includes just
            // name, repo, path and both checksums, which are the fields ArtifactoryResponse is
            // parsed from.
            request.setEntity(new StringEntity("items.find({\"repo\":{\"$eq\":\"" + sourceRepoOptions.getRepoId() + "\"}}).include(\"name\", \"repo\", \"path\", \"actual_md5\", \"actual_sha1\").offset("+offset+").limit(10000)"));

            LOGGER.info("call artifactory api url: " + getAssetsUrl);

            CloseableHttpResponse httpResponse = client.execute(request);
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            LOGGER.info("response code from repo server: " + statusCode);
            if (statusCode == HttpStatus.SC_OK){
                LOGGER.info("get response successfully");
                return JSON.parseObject(EntityUtils.toString(httpResponse.getEntity()), ArtifactoryResponse.class);
            }
            // 401 and 403 get their own message pointing at the credentials; any other status gets
            // a generic error.
            if (statusCode == HttpStatus.SC_FORBIDDEN || statusCode == HttpStatus.SC_UNAUTHORIZED){
                LOGGER.error("error: repo authentication fail, please check your username or password");
            } else {
                LOGGER.error("error: call artifactory api fail");
            }
        } catch (IOException e) {
            LOGGER.error("call remote fail",e);
        }
        return null;
    }


    /**
     * Builds an HTTP Basic value from "username:password" encoded as US-ASCII then Base64; for
     * example, user "u" and password "p" give "Basic dTpw".
     */
    private String getBasicHeaderValue() {
        String auth = sourceRepoOptions.getRepoUsername() + ":" + sourceRepoOptions.getRepoPassword();
        byte[] encodedAuth = Base64.encodeBase64(auth.getBytes(Charset.forName("US-ASCII")));
        return "Basic " + new String(encodedAuth);
    }
    
    /**
     * The target path is the item path, "/", then the name, the same relative path used for the
     * download URL, so the file keeps its location. In dry-run nothing is downloaded. A non-200
     * response ends the method with no log and no upload, and IO errors are logged and swallowed,
     * so one failed item does not throw out of a caller's loop.
     */
    public void upload(Boolean dryrun, ArtifactoryItem item) {

        PackagesApi packagesApi = new PackagesApi(repoOptions);
        String path = item.getPath() + "/" + item.getName();
        if(dryrun) {
            LOGGER.info("dryrun mode, skip to upload file");
            return;
        }        

        String downloadUrl = getDownloadUrl(item);
        try(CloseableHttpClient httpClient = HttpClients.custom().build()){
            HttpGet httpGet = new HttpGet(downloadUrl);
            
            httpGet.setHeader("Authorization", getBasicHeaderValue());
            CloseableHttpResponse response = httpClient.execute(httpGet);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
                InputStream inputStream = response.getEntity().getContent();
                // The whole file is buffered in memory in 1024-byte reads, because
                // PackagesApi.upload takes a byte array rather than a stream.
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                byte[] buffer = new byte[1024];
                int length;
                while ((length = inputStream.read(buffer)) != -1) {
                    byteArrayOutputStream.write(buffer, 0, length);
                }

                packagesApi.upload(byteArrayOutputStream.toByteArray(), path);

            }

        } catch (IOException e) {
            LOGGER.error("download assets {} fail",downloadUrl,e);
        }


    }


    /**
     * Joins host and repo id through PathUtil.getUrl, then appends the item's path and name.
     */
    private String getDownloadUrl(ArtifactoryItem item) {
        String nameWithPath = item.getPath() + "/" + item.getName();
        String repoPath = PathUtil.getUrl(sourceRepoOptions.getArtifactoryHost(),sourceRepoOptions.getRepoId());
        // The path is percent-encoded, so names holding '%' or spaces still reach their file.
        return repoPath + new URIBuilder().setPath(nameWithPath);
    }


}
