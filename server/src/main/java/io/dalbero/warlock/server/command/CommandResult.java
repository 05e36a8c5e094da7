/*
 * Holds a command's picocli exit code together with the text it printed to both standard and error
 * output, as returned by CommandHandler.
 */
package io.dalbero.warlock.server.command;

import javax.annotation.concurrent.Immutable;

@Immutable
public final class CommandResult {

    private final int exitCode;
    private final String printOutput;

    CommandResult(int exitCode, String printOutput) {
        this.exitCode = exitCode;
        this.printOutput = printOutput;
    }

    public int getExitCode() {
        return exitCode;
    }

    public String getPrintOutput() {
        return printOutput;
    }
}
