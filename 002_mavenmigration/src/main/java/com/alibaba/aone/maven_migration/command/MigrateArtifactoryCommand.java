/*
 * Migrates Maven artifacts out of a JFrog Artifactory source into the target repository described
 * by the shared repo options. run logs the parameters with both passwords masked, builds one
 * ArtifactoryApi from the source and target options, asks it for assets with the argument 0L and
 * passes that single response to uploadAssets. uploadAssets rebuilds each item's repository path,
 * parses it into Maven coordinates and uploads only the items whose groupId passes the
 * include/exclude filter.
 */
package com.alibaba.aone.maven_migration.command;

import com.alibaba.aone.maven_migration.api.ArtifactoryApi;
import com.alibaba.aone.maven_migration.model.ArtifactoryItem;
import com.alibaba.aone.maven_migration.model.ArtifactoryResponse;
import com.alibaba.aone.maven_migration.model.MavenArtifactPath;
import com.alibaba.aone.maven_migration.options.ArtifactorySourceOptions;
import com.alibaba.aone.maven_migration.options.RepoOptions;
import com.alibaba.aone.maven_migration.util.MavenArtifactPathUtil;
import com.alibaba.aone.maven_migration.util.ToolUtils;

import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;

@CommandLine.Command(name = "migrateArtifactory", description = "迁移JFrog Artifactory中的maven制品", //
        showAtFileInUsageHelp = true, mixinStandardHelpOptions = true)
public class MigrateArtifactoryCommand implements Runnable {

    private final static Logger LOGGER = LoggerFactory.getLogger(MigrateArtifactoryCommand.class);

    /**
     * picocli mixin: the option fields declared in ArtifactorySourceOptions become options of this
     * command and are filled in before run is called.
     */
    @CommandLine.Mixin
    ArtifactorySourceOptions sourceRepoOptions = new ArtifactorySourceOptions();

    @CommandLine.Mixin
    RepoOptions targetRepoOptions = new RepoOptions();

    /**
     * The empty-string default keeps the value non-null when the option is omitted; it is handed
     * unchanged to ToolUtils.isIncludeExclude.
     */
    @CommandLine.Option(names = "--include", description = "包含的groupId，多个groupId以逗号分割，支持前缀匹配")
    private String include = "";

    @CommandLine.Option(names = "--exclude", description = "排除的groupId，多个groupId以逗号分割，支持前缀匹配")
    private String exclude = "";

    @CommandLine.Option(names = "--dryrun", description = "试运行，不会真正上传包")
    private Boolean dryrun = false;

    @Override
    public void run() {

        // 打印参数
        LOGGER.info("parameters: ");
        LOGGER.info("--source-repo-username: " + sourceRepoOptions.getRepoUsername());
        LOGGER.info("--source-repo-password: ******");
        LOGGER.info("--target-repo-url: " + targetRepoOptions.getRepoUrl());
        LOGGER.info("--target-repo-username: " + targetRepoOptions.getRepoUsername());
        LOGGER.info("--target-repo-password: ******");
        LOGGER.info("--include: " + include);
        LOGGER.info("--exclude: " + exclude);
        LOGGER.info("--dryrun: " + dryrun);

        ArtifactoryApi artifactoryApi = new ArtifactoryApi(sourceRepoOptions, targetRepoOptions);
        LOGGER.info("start the migration.");
        // A null response means nothing is uploaded, but the finish message below is still logged.
        ArtifactoryResponse assetsResponse = artifactoryApi.getAssets(0L);
        if (assetsResponse != null) {
            uploadAssets(assetsResponse, artifactoryApi);
        }
        LOGGER.info("migration is finished");

    }

    private void uploadAssets(ArtifactoryResponse assetsResponse, ArtifactoryApi artifactoryApi) {
        if (assetsResponse != null && assetsResponse.getResults() != null && !assetsResponse.getResults().isEmpty()) {
            Iterator<ArtifactoryItem> iterator = assetsResponse.getResults().iterator();
            while (iterator.hasNext()) {
                ArtifactoryItem item = iterator.next();
                // 如果是maven制品，且不在exclude中，且在include中，则上传
                String artifactPath = item.getPath() + "/" + item.getName();
                MavenArtifactPath mavenArtifactPath = MavenArtifactPathUtil
                        .parseMavenArtifactPath(artifactPath);
                // Items whose path yields no coordinates are logged and skipped, so a null from
                // the parser never reaches getGroupId.
                if (mavenArtifactPath == null || mavenArtifactPath.getMavenGAV() == null) {
                    LOGGER.warn("can not parse path: " + artifactPath);
                    continue;
                }
                String groupId = mavenArtifactPath.getMavenGAV().getGroupId();
                // Argument order matters: exclude comes first, then include, then the groupId
                // being tested.
                if (ToolUtils.isIncludeExclude(exclude, include, groupId)) {
                    LOGGER.info("start to upload " + artifactPath);
                    // The whole item is passed to upload together with the dry-run flag; items are
                    // handled one at a time in result order.
                    artifactoryApi.upload(dryrun, item);
                } else {
                    LOGGER.info(artifactPath
                            + " not match the include role or matched the exclude role, will be skipped.");
                }
            }
        }
    }
}
