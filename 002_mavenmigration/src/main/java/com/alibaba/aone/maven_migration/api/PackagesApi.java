/*
 * Sends migrated artifacts to a remote repository and queries it over HTTP, with every URL built
 * from the base URL in RepoOptions. Files, byte arrays and npm documents are uploaded with PUT;
 * fileExists probes a path with HEAD, and checkCredential sends a GET to the base URL. Each public
 * method builds and closes its own HTTP client with Basic credentials from getCredentialsProvider,
 * so calls share no connection state and need no particular order. The upload methods return false
 * only on 401 or 403, true for any other status, and wrap an IOException in a RuntimeException.
 */
package com.alibaba.aone.maven_migration.api;

import com.alibaba.aone.maven_migration.model.MavenArtifactPath;
import com.alibaba.aone.maven_migration.options.RepoOptions;
import com.alibaba.aone.maven_migration.util.PathUtil;
import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PackagesApi {
    private static final Logger LOGGER = LoggerFactory.getLogger(PackagesApi.class);

    /**
     * Sent as the User-Agent on every request except the HEAD in fileExists.
     */
    public static final String ARTIFACT_AGENT = "artifact-migration/0.2";

    /**
     * Supplies the base URL, username and password, which are read again on every call rather than
     * cached here.
     */
    private RepoOptions repoOptions;

    public PackagesApi(RepoOptions repoOptions) {
        this.repoOptions = repoOptions;
    }

    /**
     * Maps statuses as follows: 201 and 409 return true, 401 and 403 return false, and anything
     * else is logged as an error but still returns true. A 200 or 204 therefore lands in the error
     * branch, yet the caller still sees true.
     */
    public boolean upload(String urlPath, Path filePath, MavenArtifactPath mavenArtifactPath, boolean dryrun) {
        CredentialsProvider credentialsProvider = getCredentialsProvider();
        // Execute request
        try (CloseableHttpClient client = HttpClients.custom().setDefaultCredentialsProvider(credentialsProvider)
            .build()) {
            // Renames any suffixed metadata file before the URL is built. For example,
            // "g/a/maven-metadata-central.xml" becomes "g/a/" followed by
            // MavenArtifactPath.FILENAME_MAVEN_METADATA. The pattern matches any run of non-space
            // characters up to ".xml".
            if (mavenArtifactPath.isMavenMetadata()) {
                // 处理 maven-metadata.xml 文件，统一为 maven-metadata.xml
                urlPath = urlPath.replaceAll("maven-metadata-[^ ]*\\.xml", MavenArtifactPath.FILENAME_MAVEN_METADATA);
            }
            // Joins with exactly one '/', so a repo URL that already ends in '/' produces "//" in
            // the upload path. The path is percent-encoded, as in the other uploads.
            String uri = this.repoOptions.getRepoUrl() + new URIBuilder().setPath(urlPath);
            HttpPut request = new HttpPut(uri);
            request.setHeader("User-Agent", ARTIFACT_AGENT);
            // Going through the URI requires the path to belong to the default file system.
            // FileEntity streams the file when the request runs, so the file must still exist at
            // that point.
            File file = new File(filePath.toUri());
            HttpEntity requestEntity = new FileEntity(file, ContentType.APPLICATION_OCTET_STREAM);
            request.setEntity(requestEntity);
            LOGGER.info("deal with file: " + filePath + ",artifact path: " + urlPath + ",upload path: " + uri + ", maven GAV: " + JSON.toJSONString(mavenArtifactPath.getMavenGAV()));
            // Dry run returns after the log line but before any network call. It reports success
            // without checking existence or credentials, although a client has already been built.
            if (dryrun) {
                LOGGER.info("dryrun mode, skip to upload file");
                return true;
            }

            CloseableHttpResponse response = client.execute(request);
            HttpEntity entity = response.getEntity();
            int statusCode = response.getStatusLine().getStatusCode();
            LOGGER.info("response code from repo server: "+statusCode);
            // Only 201 Created counts as a fresh upload. Other 2xx codes fall through to the final
            // else branch.
            if (statusCode == HttpStatus.SC_CREATED) {
                LOGGER.info(filePath + " upload successfully");
                // indicate that upload is successful
                return true;
            } else if (statusCode == HttpStatus.SC_FORBIDDEN || statusCode == HttpStatus.SC_UNAUTHORIZED) {
                if (entity != null) {
                    String responseBody = EntityUtils.toString(entity);
                    LOGGER.info("response body: {}", responseBody);
                }
                LOGGER.error("repo authentication fail, please check your username or password");
                return false;
            } else if (statusCode == HttpStatus.SC_CONFLICT) {
                if (entity != null) {
                    String responseBody = EntityUtils.toString(entity);
                    LOGGER.info("response body: {}", responseBody);
                }
                LOGGER.warn(filePath + " already exists in the repo server");
                return true;
            } else {
                if (entity != null) {
                    String responseBody = EntityUtils.toString(entity);
                    LOGGER.info("response body: {}", responseBody);
                }
                LOGGER.error("upload {} failed, status code: {}", urlPath, statusCode);
            }
            // Reached only from the final else branch, so an unexpected status is logged but still
            // reported as success.
            return true;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Works like the file upload but has no dry-run mode and no metadata renaming. On 409 it only
     * logs a warning, without reading the body, and then falls through to return true.
     */
    public boolean upload(byte[] data, String urlPath) {
        CredentialsProvider credentialsProvider = getCredentialsProvider();
        // Execute request
        try (CloseableHttpClient client =
                     HttpClients.custom().setDefaultCredentialsProvider(credentialsProvider).build()) {
            String uri = this.repoOptions.getRepoUrl() + new URIBuilder().setPath(urlPath);
            HttpPut request = new HttpPut(uri);
            // ByteArrayEntity carries no content type of its own, so the header is set explicitly
            // on the request.
            ByteArrayEntity byteArrayEntity = new ByteArrayEntity(data);
            request.setEntity(byteArrayEntity);
            request.setHeader("Content-Type", "application/octet-stream");
            request.setHeader("User-Agent", ARTIFACT_AGENT);
            CloseableHttpResponse response = client.execute(request);
            int statusCode = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            if (statusCode == HttpStatus.SC_CREATED) {
                LOGGER.info("upload {} successfully", urlPath);
                // indicate that upload is successful
                return true;
            } else if (statusCode == HttpStatus.SC_FORBIDDEN || statusCode == HttpStatus.SC_UNAUTHORIZED) {
                if (entity != null) {
                    String responseBody = EntityUtils.toString(entity);
                    LOGGER.info("response body: {}", responseBody);
                }
                LOGGER.error("repo authentication fail, please check your username or password");
                return false;
            } else if (statusCode == HttpStatus.SC_CONFLICT) {
                LOGGER.warn(urlPath + " already exists in the repo server");
            } else {
                if (entity != null) {
                    String responseBody = EntityUtils.toString(entity);
                    LOGGER.info("response body: {}", responseBody);
                }
                LOGGER.error("upload {} failed, status code: {}", urlPath, statusCode);
            }
            return true;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Uses the same status mapping as the byte-array upload. The version is used only in the
     * success log line.
     */
    public boolean uploadNpmData(String data, String urlPath, String version) {
        CredentialsProvider credentialsProvider = getCredentialsProvider();
        // Execute request
        try (CloseableHttpClient client =
                     HttpClients.custom().setDefaultCredentialsProvider(credentialsProvider).build()) {
            // Unlike the other uploads, the URL is joined through PathUtil, with the path not
            // percent-encoded.
            String uri = PathUtil.getUrl(this.repoOptions.getRepoUrl(), urlPath);
            HttpPut request = new HttpPut(uri);
            // The document is sent as UTF-8; the Content-Type header set below replaces the
            // entity's text/plain type.
            StringEntity stringEntity = new StringEntity(data, StandardCharsets.UTF_8);
            request.setEntity(stringEntity);
            request.setHeader("Content-Type", "application/octet-stream");
            request.setHeader("User-Agent", ARTIFACT_AGENT);
            CloseableHttpResponse response = client.execute(request);
            int statusCode = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            // Returns true for 409 and any other non-auth status as well, through the shared
            // return after the branches.
            if (statusCode == HttpStatus.SC_CREATED) {
                LOGGER.info("upload {} with version {} successfully", urlPath, version);
                // indicate that upload is successful
                return true;
            } else if (statusCode == HttpStatus.SC_FORBIDDEN || statusCode == HttpStatus.SC_UNAUTHORIZED) {
                if (entity != null) {
                    String responseBody = EntityUtils.toString(entity);
                    LOGGER.info("response body: {}", responseBody);
                }
                LOGGER.error("repo authentication fail, please check your username or password");
                return false;
            } else if (statusCode == HttpStatus.SC_CONFLICT) {
                LOGGER.warn(urlPath + " already exists in the repo server");
            } else {
                if (entity != null) {
                    String responseBody = EntityUtils.toString(entity);
                    LOGGER.info("response body: {}", responseBody);
                }
                LOGGER.error("upload {} failed, status code: {}", urlPath, statusCode);
            }
            return true;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Sends a GET to the bare repository URL, and only a 200 counts as valid credentials. Network
     * or I/O errors do not return false: they are logged and rethrown, because the catch covers
     * every Exception.
     */
    public boolean checkCredential() {
        CredentialsProvider credentialsProvider = getCredentialsProvider();
        try (CloseableHttpClient client =
                     HttpClients.custom().setDefaultCredentialsProvider(credentialsProvider).build()) {
            String uri = this.repoOptions.getRepoUrl();
            HttpGet request = new HttpGet(uri);
            request.setHeader("User-Agent", ARTIFACT_AGENT);
            CloseableHttpResponse response = client.execute(request);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == HttpStatus.SC_OK) {
                LOGGER.info("target repo credential is correct");
                return true;
            }
            else if (statusCode == HttpStatus.SC_FORBIDDEN || statusCode == HttpStatus.SC_UNAUTHORIZED) {
                LOGGER.error("target repo authentication fail, please check your username or password");
                return false;
            } else {
                LOGGER.error("check target repo credential fail, response code: {}",statusCode);
                return false;
            }
        } catch (Exception e) {
            LOGGER.error("check target repo credential fail", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns true only for 200, so a 404, a redirect and an authentication failure all come back
     * as false. The log is the only place where an authentication failure is distinguished from a
     * missing file.
     */
    public boolean fileExists(String urlPath, MavenArtifactPath mavenArtifactPath) {
        CredentialsProvider credentialsProvider = getCredentialsProvider();

        try (CloseableHttpClient client = HttpClients.custom()
                .setDefaultCredentialsProvider(credentialsProvider)
                .build()) {

            // 构建目标 URI
            String uri = this.repoOptions.getRepoUrl() + new URIBuilder().setPath(urlPath);
            // A HEAD request asks only for the status, so no artifact body is transferred. Unlike
            // the other requests, it carries no custom User-Agent.
            HttpHead request = new HttpHead(uri);

            // 打印请求 URI
            LOGGER.info("Request URI: " + uri);

            // 执行请求
            CloseableHttpResponse response = client.execute(request);
            int statusCode = response.getStatusLine().getStatusCode();

            // 打印响应状态码
            if (statusCode == HttpStatus.SC_FORBIDDEN || statusCode == HttpStatus.SC_UNAUTHORIZED) {
                LOGGER.info("认证错误，请检查用户名/I密码配置是否正确");
            }
            LOGGER.info("Response Code: " + statusCode);

            // 检查文件是否存在
            return statusCode == HttpStatus.SC_OK;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * A new provider is built on every call from the current RepoOptions values. With
     * AuthScope.ANY, the username and password are offered to any host or realm that issues a
     * challenge. HttpClient sends them in answer to a 401 rather than up front, so each request
     * entity must be repeatable; the file, byte-array and string entities used here all are.
     */
    private CredentialsProvider getCredentialsProvider() {
        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        credentialsProvider.setCredentials(AuthScope.ANY,
                new UsernamePasswordCredentials(this.repoOptions.getRepoUsername(),
                        this.repoOptions.getRepoPassword()));
        return credentialsProvider;
    }

}
