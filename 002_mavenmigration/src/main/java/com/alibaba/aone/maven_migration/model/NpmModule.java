package com.alibaba.aone.maven_migration.model;

import lombok.Data;

/**
 * The npm block of a Nexus 3 asset. The migration reads none of its fields.
 */
@Data
public class NpmModule {
}
