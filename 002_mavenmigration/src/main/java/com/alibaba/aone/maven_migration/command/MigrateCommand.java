/*
 * Uploads Maven artifacts from a local directory tree to the target repository. run logs the
 * options, then stops with an error log if the source dir, target URL, username or password is
 * empty or the directory does not exist, and stops again if PackagesApi.checkCredential returns
 * false. Only after these checks does it walk every regular file under the directory. Each file's
 * location becomes a slash-separated path relative to the root, which is parsed into Maven
 * coordinates, and the file is uploaded when its groupId passes the include/exclude filter.
 */
package com.alibaba.aone.maven_migration.command;

import com.alibaba.aone.maven_migration.api.PackagesApi;
import com.alibaba.aone.maven_migration.model.MavenArtifactPath;
import com.alibaba.aone.maven_migration.options.RepoOptions;
import com.alibaba.aone.maven_migration.options.SourceDirOptions;
import com.alibaba.aone.maven_migration.util.MavenArtifactPathUtil;
import com.alibaba.aone.maven_migration.util.ToolUtils;
import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;

@CommandLine.Command(name = "migrate", description = "迁移本地的maven制品", //
        showAtFileInUsageHelp = true, mixinStandardHelpOptions = true)
public class MigrateCommand implements Runnable {

    private final static Logger LOGGER = LoggerFactory.getLogger(MigrateCommand.class);

    @CommandLine.Mixin
    SourceDirOptions sourceDirOptions = new SourceDirOptions();

    @CommandLine.Mixin
    RepoOptions repoOptions = new RepoOptions();

    @CommandLine.Option(names = "--include", description = "包含的groupId，多个groupId以逗号分割,支持前缀匹配", required = false)
    private String include = "";

    @CommandLine.Option(names = "--exclude", description = "排除的groupId，多个groupId以逗号分割，支持前缀匹配", required = false)
    private String exclude = "";

    @CommandLine.Option(names = "--dryrun", description = "试运行，不会真正上传包", required = false)
    private Boolean dryrun = false;

    @Override
    public void run() {

        LOGGER.info("parameters:");
        LOGGER.info("--source-dir: " + sourceDirOptions.getSourceDir());
        LOGGER.info("--target-repo-url: " + repoOptions.getRepoUrl());
        LOGGER.info("--target-repo-username: " + repoOptions.getRepoUsername());
        LOGGER.info("--target-repo-password:******");
        LOGGER.info("--include: " + include);
        LOGGER.info("--exclude: " + exclude);
        LOGGER.info("--dryrun: " + dryrun);
        // check parameters
        if (StringUtils.isEmpty(sourceDirOptions.getSourceDir())) {
            LOGGER.error("error: --source-dir is required");
            return;
        }
        if (StringUtils.isEmpty(repoOptions.getRepoUrl())) {
            LOGGER.error("error: --target-repo-url is required");
            return;
        }
        if (StringUtils.isEmpty(repoOptions.getRepoUsername())) {
            LOGGER.error("error: --target-repo-username is required");
            return;
        }
        if (StringUtils.isEmpty(repoOptions.getRepoPassword())) {
            LOGGER.error("error: --target-repo-password is required");
            return;
        }
        Path sourceDir = Paths.get(sourceDirOptions.getSourceDir());
        if (!Files.exists(sourceDir)) {
            LOGGER.error("error: " + sourceDir + " not exits");
            return;
        }

        PackagesApi repoApi = new PackagesApi(repoOptions);
        // 检查凭据是否存在问题
        boolean checkResult = repoApi.checkCredential();
        if (!checkResult) {
            return;
        }
        LOGGER.info("start the migration.");
        // try-with-resources closes the stream from Files.walk, which holds directory handles open
        // until closed; an IOException from the walk is caught below and ends the migration with
        // one error log.
        try (Stream<Path> paths = Files.walk(sourceDir)) {
            // Only regular files are passed on; the parser then decides whether a file maps to
            // Maven coordinates.
            paths.filter(Files::isRegularFile).forEach(currentPath -> {
                try {
                    // 获取相对路径
                    Path relativePath = sourceDir.relativize(currentPath);
                    // 规范化路径
                    Path normalizedPath = relativePath.normalize();
                    // 转换为Unix风格（斜杠分隔）
                    String unixStylePath = normalizedPath.toString().replace("\\", "/");
                    LOGGER.info("current path: {}, normalizedPath: {}, unixPath: {}",
                            relativePath, normalizedPath, unixStylePath);
                    MavenArtifactPath mavenArtifactPath = MavenArtifactPathUtil
                            .parseMavenArtifactPath(unixStylePath);
                    // Files that do not parse into coordinates are skipped without any log line.
                    if (mavenArtifactPath != null && mavenArtifactPath.getMavenGAV() != null) {
                        // exclude is passed before include; a matching file is uploaded with its
                        // relative Unix path, its real file path, the parsed coordinates and the
                        // dry-run flag.
                        if (ToolUtils.isIncludeExclude(exclude, include,
                                mavenArtifactPath.getMavenGAV().getGroupId())) {
                            // 确定需要上传该文件
                            repoApi.upload(unixStylePath, currentPath, mavenArtifactPath,
                                    dryrun);
                        } else {
                            LOGGER.info(currentPath
                                    + " not match the include role or matched the exclude role, will be skipped. GAV info: "
                                    + JSON.toJSONString(mavenArtifactPath.getMavenGAV()));
                        }
                    }
                } catch (Exception e) {
                    // An exception for one file is logged with its message and the walk continues
                    // with the next file, so one bad file does not abort the migration.
                    LOGGER.error("deal with " + currentPath.toString() + " error, " + e.getMessage());
                }
            });
        } catch (IOException e) {
            LOGGER.error("error: " + e.getMessage());
        }
        LOGGER.info("migration is finished");
    }
}
