/*
 * Root picocli command that groups the five migration subcommands under one entry point and runs
 * whichever subcommand the arguments name.
 */
package com.alibaba.aone.maven_migration.command;

import picocli.CommandLine;

@CommandLine.Command(name = "migrate", description = "migrate", //
        showAtFileInUsageHelp = true, mixinStandardHelpOptions = true, //
        subcommands = { MigrateCommand.class, MigrateNexusCommand.class, MigrateNexusNpmCommand.class, MigrateNpmCommand.class, MigrateArtifactoryCommand.class })
public class ParentCommand implements Runnable {

    public static void main(String[] args) {
        // execute parses the arguments, runs the chosen command and returns its exit code, which
        // becomes the process exit status.
        System.exit(new CommandLine(new ParentCommand()).execute(args));
    }

    // Runs only when no subcommand is given, and then does nothing.
    @Override
    public void run() {

    }
}
