package com.alibaba.aone.maven_migration.model;

import java.util.List;

import lombok.Data;

/**
 * Answer of an Artifactory AQL search: the items found.
 */
@Data
public class ArtifactoryResponse {

    private List<ArtifactoryItem> results;
}
