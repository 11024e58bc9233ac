/*
 * Copies Maven assets from a Nexus 3 source repository to the target repository, page by page. run
 * masks both passwords in the log, builds one NexusApi from the source and target options, and
 * returns early if checkTargetRepoCredential fails. It then requests the first page with an empty
 * continuation token and keeps requesting with the token from the previous page until a response
 * is null or carries an empty token. Each non-null page goes through uploadAssets, which works out
 * every asset's groupId, applies the include/exclude filter and calls NexusApi.upload.
 */
package com.alibaba.aone.maven_migration.command;

import com.alibaba.aone.maven_migration.api.NexusApi;
import com.alibaba.aone.maven_migration.model.AssetsResponse;
import com.alibaba.aone.maven_migration.model.MavenArtifactPath;
import com.alibaba.aone.maven_migration.model.NexusItem;
import com.alibaba.aone.maven_migration.options.RepoOptions;
import com.alibaba.aone.maven_migration.options.SourceRepoOptions;
import com.alibaba.aone.maven_migration.util.MavenArtifactPathUtil;
import com.alibaba.aone.maven_migration.util.ToolUtils;

import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;

@CommandLine.Command(name = "migrateNexus", description = "迁移nexus3中的maven制品", //
        showAtFileInUsageHelp = true, mixinStandardHelpOptions = true)
public class MigrateNexusCommand implements Runnable {

    private final static Logger LOGGER = LoggerFactory.getLogger(MigrateNexusCommand.class);

    @CommandLine.Mixin
    SourceRepoOptions sourceRepoOptions = new SourceRepoOptions();

    @CommandLine.Mixin
    RepoOptions targetRepoOptions = new RepoOptions();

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

        NexusApi nexusApi = new NexusApi(sourceRepoOptions, targetRepoOptions);
        // 检查凭据是否存在问题
        boolean checkResult = nexusApi.checkTargetRepoCredential();
        if (!checkResult) {
            return;
        }
        LOGGER.info("start the migration.");
        // The empty string serves as the token of the first request.
        AssetsResponse assetsResponse = nexusApi.getAssets("");
        if (assetsResponse != null) {
            uploadAssets(assetsResponse, nexusApi);
        }
        // A null response also stops the paging, since no token can be read from it; e.g. tokens
        // A, then B, then empty mean three getAssets calls and three pages processed.
        while (assetsResponse != null && StringUtils.isNotEmpty(assetsResponse.getContinuationToken())) {
            assetsResponse = nexusApi.getAssets(assetsResponse.getContinuationToken());
            if (assetsResponse != null) {
                uploadAssets(assetsResponse, nexusApi);
            }
        }
        LOGGER.info("migration is finished");

    }

    private void uploadAssets(AssetsResponse assetsResponse, NexusApi nexusApi) {
        if (assetsResponse != null && assetsResponse.getItems() != null && !assetsResponse.getItems().isEmpty()) {
            Iterator<NexusItem> iterator = assetsResponse.getItems().iterator();
            while (iterator.hasNext()) {
                NexusItem item = iterator.next();
                // 如果是maven制品，且不在exclude中，且在include中，则上传
                String groupId;
                // groupId comes from the asset's maven2 metadata when present, otherwise from
                // parsing its path; only that fallback can skip an item.
                if (item.getMaven2() != null) {
                    groupId = item.getMaven2().getGroupId();
                } else {
                    // 有些制品在nexus3中没有maven2信息，只能解析路径得到groupId
                    MavenArtifactPath mavenArtifactPath = MavenArtifactPathUtil
                            .parseMavenArtifactPath(item.getPath());
                    if (mavenArtifactPath == null || mavenArtifactPath.getMavenGAV() == null) {
                        LOGGER.warn("can not parse path: " + item.getPath());
                        continue;
                    }
                    groupId = mavenArtifactPath.getMavenGAV().getGroupId();
                }
                // exclude is passed before include, followed by the groupId being tested.
                if (ToolUtils.isIncludeExclude(exclude, include, groupId)) {
                    LOGGER.info("start to upload " + item.getPath());
                    // The whole asset, not just its path, is handed to upload together with the
                    // dry-run flag.
                    nexusApi.upload(dryrun, item);
                } else {
                    LOGGER.info(item.getPath()
                            + " not match the include role or matched the exclude role, will be skipped.");
                }
            }
        }
    }
}
