/*
 * Uploads a shell script to a remote host over an SSH connection from the ch.ethz.ssh2 library,
 * runs it with sh, and reports the outcome as an SSHResult. executeScript connects, authenticates,
 * and first tries an scp upload through sendFileViaScp, which checks each step with readResponse
 * and receiveLine. If that throws, it rebuilds the file through writeScriptViaSSH, which sends one
 * echo command per piece through execCommand, and then runs chmod. The script's stderr is read
 * with readFromErrorOut and its stdout in the background, and extractSignal turns an exit signal
 * or a non-zero status into error text. The last opened session and the connection are closed on
 * every return path.
 */
package com.renretec.linkserver.plugin.device.ip.ssh;

import ch.ethz.ssh2.ChannelCondition;
import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.Session;
import ch.ethz.ssh2.StreamGobbler;

import com.renretec.aggregate.common.data.Data;
import com.renretec.linkserver.plugin.device.ip.Lres;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class SSHHelper {

    /**
     * Used when the script data has content but no name; the file lands in the remote working
     * directory, the same relative path that scp "." and the echo commands write to.
     */
    private static final String DEFAULT_SCRIPT_NAME = "script.sh";

    /**
     * Reads the stream with the platform default charset and rebuilds it on the remote side one
     * line at a time, throwing IOException with the failed command's error text. For the line a'b
     * the pieces are "a" and "b": echo -n 'a' > file, then echo -n "'" >> file, then echo 'b' >>
     * file. With no lines, no command runs and no file is written.
     */
    public static void writeScriptViaSSH(Connection conn, InputStream fin, String scriptName) throws IOException {
        BufferedReader myInput = new BufferedReader(new InputStreamReader(fin));

        String thisLine;
        // Shared across all lines, so only the very first echo truncates or creates the file and
        // everything after it appends.
        String arrows = ">";
        while ((thisLine = myInput.readLine()) != null) {
            // Quotes cannot be passed inside single-quoted echo arguments, so each line is written in pieces
            // split on quote characters, with the quotes echoed separately. The limit keeps the empty
            // pieces around quotes that start or end the line or stand side by side.
            String[] split = thisLine.split("['\"]{1}", -1);
            // Index in thisLine of the quote that follows piece i: the lengths of the pieces so
            // far plus one per quote passed. For a'b, after piece "a" it is 1, which is the single
            // quote.
            int nextQuote = 0;
            // Every piece but the last is echoed without a newline, so the line is rebuilt in
            // place and ends with exactly one newline.
            String mayBeNOption = "-n";
            for (int i = 0; i < split.length; i++) {
                if (i == split.length - 1) {
                    mayBeNOption = "";
                }
                nextQuote += split[i].length();
                // An empty piece is still echoed where it starts the line, which truncates the file
                // on the first line, or ends it, which writes the newline.
                if (split[i].length() > 0 || i == 0 || i == split.length - 1) {

                    String signal = execCommand(conn, "echo " + mayBeNOption + " '" + split[i] + "' " + arrows + " '" + scriptName + "'");
                    if (i == 0) {
                        arrows = ">>";
                    }
                    if (signal != null)
                        throw new IOException(Lres.get().getString("errorWritingScript") + signal);
                }
                if (i != split.length - 1) {
                    String signal;
                    // A double quote is echoed inside single quotes and a single quote inside
                    // double quotes, as neither can be quoted by its own kind.
                    if (thisLine.substring(nextQuote, nextQuote + 1).equals("\"")) {
                        signal = execCommand(conn, "echo -n '\"' >> '" + scriptName + "'");
                        if (signal != null)
                            throw new IOException(Lres.get().getString("errorWritingScript") + signal);
                    } else {
                        signal = execCommand(conn, "echo -n \"'\" >> '" + scriptName + "'");
                        if (signal != null)
                            throw new IOException(Lres.get().getString("errorWritingScript") + signal);
                    }
                }
                // Steps over the quote just written so the index points past it for the next
                // piece.
                nextQuote++;
            }
        }
    }

    /**
     * Opens a fresh session per command, since a session runs one command, and waits for it to
     * end. Returns null on success, otherwise the error text from extractSignal.
     */
    public static String execCommand(Connection conn, String command) throws IOException {
        Session sess = conn.openSession();
        sess.execCommand(command);
        String signal = extractSignal(sess);
        sess.close();
        return signal;
    }

    /**
     * A timeout of 0 waits with no limit until the exit status arrives or the channel closes. An
     * empty signal name counts as no signal, and an unknown exit status counts as success. For
     * example, status 2 with no signal gives the commandExitStatus text followed by "2".
     */
    public static String extractSignal(Session sess) throws IOException {
        sess.waitForCondition(ChannelCondition.EXIT_STATUS | ChannelCondition.CLOSED, 0);
        String signal = sess.getExitSignal();
        Integer status = sess.getExitStatus();
        if (signal != null && signal.length() == 0)
            signal = null;
        if (signal == null && status != null && status != 0)
            signal = Lres.get().getString("commandExitStatus") + status;
        return signal;
    }

    /**
     * Returns null when chmod succeeds, otherwise the error text from execCommand.
     */
    public static String setExecRights(String scriptName, Connection conn) throws IOException {
        return execCommand(conn, "chmod u+x '" + scriptName + "'");
    }

    /**
     * Runs the remote scp in sink mode and waits for its first acknowledgement. It sends a header
     * line and waits again, streams the bytes, sends a zero byte and waits once more, then ends
     * with "E". The size comes from available(), so the stream must report its whole length there,
     * as a ByteArrayInputStream does. For 120 bytes, mode "0744" and the name script.sh the header
     * is "C0744 120 script.sh\n". The data stream is closed whether or not copying succeeds.
     */
    public static void sendFileViaScp(Session sess, InputStream dataStream, String remoteName, String remoteTargetDirectory, String mode) throws IOException {
        String cmd = "scp -t -d " + remoteTargetDirectory;
        sess.execCommand(cmd);

        byte[] buffer = new byte[8192];

        // Each protocol step is flushed before its acknowledgement is read, because the remote
        // side only replies after it has received that step.
        OutputStream os = new BufferedOutputStream(sess.getStdin(), 40000);
        InputStream is = new BufferedInputStream(sess.getStdout(), 512);

        readResponse(is);
        long remain = dataStream.available();

        String cline = "C" + mode + " " + remain + " " + remoteName + "\n";

        os.write(cline.getBytes());
        os.flush();

        readResponse(is);

        try {
            while (remain > 0) {
                int trans;
                // Copies in chunks of at most 8192 bytes; 20000 bytes go as 8192, 8192 and 3616.
                if (remain > buffer.length) {
                    trans = buffer.length;
                } else {
                    trans = (int) remain;
                }
                // A single read must fill the whole chunk, otherwise the upload aborts.
                if (dataStream.read(buffer, 0, trans) != trans) {
                    throw new IOException(Lres.get().getString("cannotReadEnough"));
                }
                os.write(buffer, 0, trans);
                remain -= trans;
            }
        } finally {
            dataStream.close();
        }

        os.write(0);
        os.flush();

        readResponse(is);
        // No reply is read after this line.
        os.write("E\n".getBytes());
        os.flush();
    }

    // Reads the scp acknowledgement: 0 is success, 1 is a warning followed by a message line, 2 is a fatal error
    private static void readResponse(InputStream is) throws IOException {
        int c = is.read();
        if (c == 0) {
            return;
        } else if (c == -1) {
            throw new IOException(Lres.get().getString("remoteScpTerminatedUnexpectedly"));
        } else if ((c != 1) && (c != 2)) {
            throw new IOException(Lres.get().getString("remoteScpSentIllegalErrorCode"));
        } else {
            if (c == 2) {
                throw new IOException(Lres.get().getString("remoteScpTerminatedWithError"));
            } else {
                String err = receiveLine(is);
                throw new IOException(Lres.get().getString("remoteScpTerminatedWithError") + " (" + err + ")");
            }
        }
    }

    /**
     * Reads bytes up to a line feed, which is not included, and turns each byte into a char on its
     * own. It fails once the text passes 8192 chars, or if the stream ends first.
     */
    private static String receiveLine(InputStream is) throws IOException {
        StringBuffer sb = new StringBuffer(30);
        while (true) {
            if (sb.length() > 8192) {
                throw new IOException(Lres.get().getString("remoteScpSentTooLongLine"));
            }
            int c = is.read();
            if (c < 0) {
                throw new IOException(Lres.get().getString("remoteScpTerminatedUnexpectedly"));
            }
            if (c == 10) {
                break;
            }
            sb.append((char) c);
        }

        return sb.toString();
    }

    /**
     * Never throws IOException: every failure becomes an SSHResult carrying error text. The
     * timeout is cast to int and used for both the connect and the key exchange, and no host key
     * verifier is passed. With no script name and no data it reports success with a null result
     * and runs nothing. With data but no name it sets the default name on the caller's Data
     * object.
     */
    public static SSHResult executeScript(String address, int port, String userName, String password, long timeout, Data scriptData) {
        Connection conn = new Connection(address, port);
        Session sess = null;
        try {
            try {
                conn.connect(null, (int) timeout, (int) timeout);
                boolean isAuthenticated = conn.authenticateWithPassword(userName, password);

                if (isAuthenticated == false) {
                    return createErrorSSHResult(Lres.get().getString("errorAuthenticating"));
                }
            } catch (IOException ex) {
                return createErrorSSHResult(Lres.get().getString("errorConnecting") + ex.getMessage());
            }

            if (scriptData.getName() == null) {
                if (scriptData.getData() == null) {
                    SSHResult result = new SSHResult();
                    result.setSuccessful(true);
                    return result;
                }

                scriptData.setName(SSHHelper.DEFAULT_SCRIPT_NAME);
            }

            ByteArrayInputStream bis = new ByteArrayInputStream(scriptData.getData());

            try {

                sess = conn.openSession();
                sendFileViaScp(sess, bis, scriptData.getName(), ".", "0744");
                // Any stderr output from the scp session counts as a failed upload, even when
                // every acknowledgement was 0.
                String errOut = readFromErrorOut(sess, " ");
                if (errOut.length() > 0) {
                    return createErrorSSHResult(Lres.get().getString("errorUploadingFile") + errOut);
                }
            } catch (IOException ex) {
                Logger.getLogger("ag.device.ip").info("Failed to upload script via scp: " + ex.getMessage(), ex);
                try {
                    Logger.getLogger("ag.device.ip").info("Trying to upload script by echo commands: " + ex.getMessage(), ex);
                    // scp may have read the data before it failed, so the echo commands start from its beginning
                    bis.reset();
                    // sendFileViaScp closed bis, but closing a ByteArrayInputStream has no effect,
                    // so it can still be read after the reset.
                    writeScriptViaSSH(conn, bis, scriptData.getName());
                    sess = conn.openSession();
                    // Files created by echo get no execute bit, so it is added here. Stderr is
                    // checked before the exit status.
                    sess.execCommand("chmod u+x '" + scriptData.getName() + "'");
                    String errOut = readFromErrorOut(sess, " ");
                    if (errOut.length() > 0) {
                        return createErrorSSHResult(Lres.get().getString("errorUploadingFile") + errOut);
                    }
                    String signal = extractSignal(sess);
                    sess.close();
                    if (signal != null)
                        return createErrorSSHResult(Lres.get().getString("errorChangingMode") + signal);
                } catch (IOException ex1) {
                    // This error names only the address, not the cause, which is logged above.
                    return createErrorSSHResult(Lres.get().getString("errorUploadingScript") + address);
                }

            }
            try {
                sess = conn.openSession();
                sess.execCommand("sh '" + scriptData.getName() + "'");

                // Stdout is taken in the background while stderr is read, so a long output cannot
                // stall the script. Any stderr output fails the run, even when the exit status is zero.
                InputStream stdout = new StreamGobbler(sess.getStdout());
                String errOut = readFromErrorOut(sess, " ");
                if (errOut.length() > 0) {
                    return createErrorSSHResult(Lres.get().getString("errorExecuting") + errOut);
                }
                BufferedReader br = new BufferedReader(new InputStreamReader(stdout));
                StringBuilder sb = new StringBuilder();
                // Lines are joined with CRLF and no trailing separator; stdout "a\nb\n" becomes
                // "a\r\nb".
                String tail = "";
                while (true) {
                    String line = br.readLine();
                    if (line == null) {
                        break;
                    }
                    sb.append(tail);
                    sb.append(line);
                    tail = "\r\n";
                }

                // A non-zero exit status fails the run too.
                String signal = extractSignal(sess);
                sess.close();
                if (signal != null)
                    return createErrorSSHResult(Lres.get().getString("errorExecuting") + signal);
                SSHResult result = new SSHResult();
                result.setSuccessful(true);
                result.setResult(sb.toString());

                return result;

            } catch (IOException ex) {
                return createErrorSSHResult(Lres.get().getString("errorExecuting") + ex.getMessage());
            }
        } finally {
            // Runs on every return path, including the early authentication and connection errors,
            // where sess is still null.
            if (sess != null) {
                sess.close();
            }
            conn.close();
        }
    }

    /**
     * Blocks until the remote side closes stderr, usually when the command ends. Lines are joined
     * with lineDelimiter, and the result is an empty string when nothing was written.
     */
    public static String readFromErrorOut(Session sess, String lineDelimiter) throws IOException {
        InputStream errIS = new BufferedInputStream(sess.getStderr(), 512);
        BufferedReader errReader = new BufferedReader(new InputStreamReader(errIS));
        StringBuilder sb = new StringBuilder();
        String tail = "";
        while (true) {
            String line = errReader.readLine();
            if (line == null) {
                break;
            }
            sb.append(tail);
            sb.append(line);
            tail = lineDelimiter;
        }
        return sb.toString();
    }

    private static SSHResult createErrorSSHResult(String error) {
        SSHResult result = new SSHResult();
        result.setError(error);
        result.setSuccessful(false);
        return result;
    }
}
