/*
 * Holds the outcome of one remote script run: a success flag, an error text when it failed, and
 * the script's standard output when it succeeded, filled by SSHHelper and copied into a table by
 * SshService.
 */
package com.renretec.linkserver.plugin.device.ip.ssh;

public class SSHResult {

    private String error;
    private boolean successful;
    private String result;

    public String getError() {
        return error;
    }

    public void setError(String errorString) {
        this.error = errorString;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public void setSuccessful(boolean aBoolean) {
        this.successful = aBoolean;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String aString) {
        this.result = aString;
    }

}
