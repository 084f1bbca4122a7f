/*
 * Serves one client socket, first as a line-based text terminal and then, if the client sends
 * MONITOR, as a binary monitor protocol. In terminal mode the user moves through a tree of
 * directory selection nodes (cd, ls, files, node), saves the selection set, starts or cancels a
 * backup and reads progress with stat. MONITOR leaves the terminal loop, a single byte 1 is sent,
 * and each following one-byte command is answered by doCommand. Text replies are one line and go
 * through writer; numeric replies go through dout over the same output stream. The socket is
 * closed in run's finally block however the session ends.
 */
package com.jalvelio.backup5.service;

import com.jalvelio.guiutil.CompoundTask;
import com.renterex.fileutils.BackupCoreFactory;
import com.renterex.fileutils.DirInfoAbs;
import com.renterex.fileutils.DirInfoLocal;
import com.renterex.fileutils.SelectionFileSet;
import com.renterex.fileutils.filters.FilterManager;
import com.renterex.fileutils.filters.FilterManagerLocal;
import com.renterex.shared.BackupUtils;
import com.renterex.shared.Files;
import com.renterex.shared.RenteRexGlobals;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.text.NumberFormat;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * <p>Handles the service's terminal interface for connected clients and
 * includes support for monitoring by a remote tray process.</p>
 */
public class ServiceComms
    implements Runnable, ServiceCommands {
    private static Logger log = Logger.getLogger(ServiceComms.class);
    private Socket s;
    private Service service;
    /**
     * din/dout and reader/writer wrap the same socket streams: the Data streams carry the binary
     * monitor replies and the reader/writer carry terminal text and monitor text replies.
     */
    private DataInputStream din;
    private DataOutputStream dout;
    private BufferedWriter writer;
    private BufferedReader reader;
    private OutputStream out;
    private InputStream in;
    /**
     * Node that cd, ls, files and node commands act on; null until the first terminal line loads a
     * selection set, and set back to null when monitor mode starts.
     */
    private DirInfoLocal currentNode;
    // the selection set currentNode belongs to, which save writes
    private SelectionFileSet selectionSet;
    /**
     * Static, so every connection shares it; it is used only when building a fresh selection set
     * because the factory had none.
     */
    private static FilterManagerLocal filterManager = FilterManager.
        createLocal();
    /**
     * CRLF is matched as one unit before a lone CR or LF, so "a\r\nb" becomes "a b" rather than "a
     * b".
     */
    private Pattern newlinePattern = Pattern.compile("\r\n|[\r\n]");

    /**
     * Only captures and wraps the socket streams; nothing is read or written until run is called.
     */
    public ServiceComms(Service service, Socket sock)
        throws IOException {
        s = sock;
        this.service = service;
        out = s.getOutputStream();
        in = s.getInputStream();
        writer = new BufferedWriter(
            new OutputStreamWriter(out));
        din = new DataInputStream(in);
        dout = new DataOutputStream(out);
        reader = new BufferedReader(new InputStreamReader(in));
    }

    /**
     * Handles one monitor command code. Every text reply is exactly one line with embedded
     * newlines flattened, so the client can read one line per request; int replies are 4 bytes,
     * big-endian, from DataOutputStream. Action-only commands such as STOP_SERVICE, BACKUP_NOW and
     * CANCEL_PROCESS send no reply.
     */
    private void doCommand(int cmd)
        throws IOException {

        switch (cmd) { // data transfer commands:
            case STOP_SERVICE:
                service.shutDown(false);
                break;
            case STOP_RPC_SERVER:

                service.stopRemoteRpcServer();
                break;
            case START_RPC_SERVER:
                // Replies with exactly one line in both outcomes: the exception message (or its
                // toString when the message is null) on failure, otherwise "OK".
                try {
                    service.startRemoteRpcServer();
                }
                catch (Exception e) {
                    writer.write(stripNewlines(e.getMessage() != null ?
                                               e.getMessage() : e.toString()));
                    writer.newLine();
                    writer.flush();
                    break;
                }
                writer.write("OK"); // just a reply
                writer.newLine();
                writer.flush();
                break;
            case BACKUP_NOW:
                service.backupNow();
                break;
            case GET_CURRENT_MESSAGE:
                writer.write(stripNewlines(service.
                                           getCurrentTask().
                                           currentTaskDescription()));
                writer.newLine();
                writer.flush();
                break;
            case GET_MESSAGE:
                writer.write(stripNewlines(service.
                                           getCurrentTask().getMessage()));
                writer.newLine();
                writer.flush();
                break;
            case CANCEL_PROCESS:
                service.cancelTask();
                break;
            case GET_PROGRESS_MAX:
                dout.writeInt(service.
                              getCurrentTask().getMaximum());
                break;
            case GET_PROGRESS_VAL:
                dout.writeInt(service.getCurrentTask().getValue());
                break;
            case GET_TASK_ID:
                dout.writeInt(service.getCurrentTask().getTaskId());
                break;
            case GET_LAST_BACKUP_MESSAGE:
                // While a BackupTask is running this reports that task's live description;
                // otherwise it reports the message the service kept from the last backup.
                ServiceTask currentTask = service.getCurrentTask();
                BackupTask bt = null;
                String s = "";
                if (currentTask instanceof BackupTask) {
                    bt = (BackupTask) currentTask;
                }
                else {
                    s = service.getLastBackupMsg();
                }
                if (bt != null) {
                    s = bt.currentTaskDescription();
                }
                writer.write(stripNewlines(s));
                writer.newLine();
                writer.flush();
                break;
            case GET_PROGRESS_MESSAGE:
                doGetProgressMessage();
                break;

            case GET_PROGRESS_MESSAGE_COUNT:
                doGetProgressMessageCount();
                break;
            case GET_CURRENT_PROGRESS_MAX:
                dout.writeInt(service.
                              getCurrentTask().currentMax());
                break;
            case GET_CURRENT_PROGRESS_VAL:
                dout.writeInt(service.
                              getCurrentTask().currentValue());
                break;
            case GET_TRANSACTION_STATE:
                dout.writeInt(service.getCurrentTask().getTransactionState());
                break;
            case GET_CLIENT_TYPE:
                // This answer is the constant true, whatever the connection.
                dout.writeBoolean(true);
                break;
            // Unknown codes get no reply, so the client must not wait for one.
            default:
                if (log.isDebugEnabled()) {
                    log.error("Invalid monitor command:" +
                                       cmd);
                }
                break;
        }
    } // doCommand

    /**
     * Locking the service keeps the task lookup and the count consistent with each other: a
     * running backup's progress log size, otherwise the size of the saved last messages. Example:
     * a running backup with 4 logged lines answers 4.
     */
    private void doGetProgressMessageCount()
        throws IOException {
        int count = 0;
        synchronized (this.service) {
            ServiceTask currentTask = service.getCurrentTask();
            BackupTask bt = null;
            if (currentTask instanceof BackupTask) {
                bt = (BackupTask) currentTask;
                count = bt.getProgressLogMsgCount();
            }
            else {
                count = service.getLastMessages().size();
            }
        }
        dout.writeInt(count);
        dout.flush();
    } // doGetProgressMessageCount

    private void doGetProgressMessage()
        throws IOException {
        // The client sends a 4-byte index right after the command byte; an index at or past the
        // end gives an empty line in both branches.
        int index = din.readInt(); // index wanted
        String message = "";
        ServiceTask currentTask = service.getCurrentTask();
        BackupTask bt = null;
        if (currentTask instanceof BackupTask) {
            bt = (BackupTask) currentTask;
            message = bt.getProgressLogMessage(index);
        }
        else {
            // handle backuptask that's completed
            Vector lastmsgs = service.getLastMessages();
            if (index < lastmsgs.size()) {
                message = (String) lastmsgs.get(index);
            }
        }
        writer.write(stripNewlines(message));
        writer.newLine();
        writer.flush();
    } // doGetProgressMessage

    /**
     * Lines end in "\n\r" for terminal clients, and the menu finishes with a prompt.
     */
    private void printMenu()
        throws IOException {
        writer.write("Commands:\n\r");
        writer.write("exit - close terminal connection\n\r");
        writer.write("help - this help screen\n\r");
        writer.write("cd child node - sets the current selection node (for NODE commands etc.)\n\r");
        writer.write("node STATUS - shows the status of the current node\n\r");
        writer.write("node SELECT - toggles the selection the current node and its children for backup\n\r");
        writer.write("node EXCLUDE - toggles the exclusion of the current node and its children from backup\n\r");
        writer.write("node DESELECT - removes all selections from this node\n\r");
        writer.write("ls - lists the current node's children\n\r");
        writer.write("files [filter] - lists the current node's files\n\r");
        writer.write("save - saves the node selection\n\r");
        writer.write("stat - shows status on the current process\n\r");
        writer.write("backup - initiates a backup\n\r");
        writer.write("cancel - cancel the current process\n\r");
        writer.write("\n\r");
        prompt();
    }

    /**
     * The checks run in priority order and the first match wins, so a node that is both excluded
     * and checked shows "excluded". No prompt is printed here because doNodeCommand prompts
     * afterwards.
     */
    private void printNodeStatus()
        throws IOException {
        writer.write("Node Name: " +
                     currentNode.toString());
        if (currentNode.isExcluded()) {
            writer.write(" Status: excluded\n\r");
        }
        else if (currentNode.isChecked()) {
            writer.write(" Status: selected\n\r");
        }
        else if (currentNode.hasFilter()) {
            writer.write(" Status: filters applied\n\r");
        }
        else if (currentNode.hasSome()) {
            writer.write(" Status: some selected\n\r");
        }
        else {
            writer.write(" Status: no selections\n\r");
        }
        if (currentNode.hasExcluded()) {
        }
        if (currentNode.hasSelected()) {
        }
    } // printNodeStatus

    private void doNodeCommand(String line)
        throws IOException {
        // The argument still starts with the space that followed "node", hence the leading space
        // in each keyword; upper-casing makes the match case-insensitive, e.g. "node select" gives
        // " SELECT".
        String uc = line.toUpperCase();
        if (uc.startsWith(" STATUS")) {
            printNodeStatus();
        }
        else if (uc.startsWith(" SELECT")) {
            // SELECT and EXCLUDE flip the node's current state instead of setting it, so sending
            // the same command twice restores the original state.
            if (currentNode.isChecked()) {
                currentNode.setChecked(false);
            }
            else {
                currentNode.setChecked(true);
            }
        }
        else if (uc.startsWith(" DESELECT")) {
            currentNode.clearSelection();
        }
        else if (uc.startsWith(" EXCLUDE")) {
            if (currentNode.isExcluded()) {
                currentNode.setExcluded(false);
            }
            else {
                currentNode.setExcluded(true);
            }
        }
        else {
            writer.write("Invalid NODE command :" + uc + "\n\r");
        }
        prompt();
    }

    /**
     * Virtual children are skipped; drives are named by absolute path and others by toString, the
     * same naming doChDir compares against, so any listed name can be passed to cd.
     */
    private void doListNodes()
        throws IOException {
        DirInfoAbs[] children = currentNode.getChildren(true);
        for (int i = 0; i < children.length; i++) {
            if (children[i].isVirtual()) { // reject virtual dirs
                continue;
            }
            String s = "";
            if (children[i].isDrive()) {
                s = children[i].getDirAbsolutePath();
            }
            else {
                s = children[i].toString();
            }
            writer.write(s + "\n\r");
        }
        prompt();
    }

    /**
     * The filter string is passed unchanged to getFilenames; run passes "*" when none is given.
     */
    private void doListFiles(String filter)
        throws IOException {
        List list = currentNode.getFilenames(filter);
        for (int i = 0; i < list.size(); i++) {
            writer.write(list.get(i) + "\n\r");
        }
        prompt();
    }

    private String getNodeName(DirInfoAbs node) {
        String s = "";
        if (currentNode.isDrive()) {
            s = currentNode.getDirAbsolutePath();
        }
        else {
            s = currentNode.toString();
        }
        return s;
    }

    /**
     * Flushing here is what pushes each reply plus the prompt to the client before the next
     * blocking read.
     */
    private void prompt()
        throws IOException {
        if (currentNode == null) {
            writer.write("[not loaded]>");
        }
        else {
            writer.write("[" + getNodeName(currentNode) + "]>");
        }
        writer.flush();
    }

    /**
     * The argument arrives with its leading space and is trimmed. ".." stays put at the root,
     * where getParentNode is null. Other names are matched exactly against each child's display
     * name.
     */
    private void doChDir(String childName)
        throws IOException {
        childName = childName.trim();
        if (childName.equals("")) {
            writer.write("Invalid child name\n\r");
        }
        else if (childName.equals("..")) {
            if (currentNode.getParentNode() != null) {
                currentNode = currentNode.
                    getParentNodeAsLocal();
            }
        }
        else { // chdir
            int i = 0;
            DirInfoAbs[] children = currentNode.getChildrenAsLocal(true);
            for (i = 0; i < children.length; i++) {
                String filename = "";
                if (children[i].isDrive()) {
                    filename = children[i].getDirAbsolutePath();
                }
                else {
                    filename = children[i].toString();
                }
                if (filename.equals(childName)) {
                    currentNode = (DirInfoLocal) children[i];
                    break;
                }
            }
            // The loop reaches children.length only when no break happened, i.e. no child matched;
            // with zero children this is true at once.
            if (i == children.length) {
                writer.write("Child node not found: " + childName +
                                 "\n\r");
            }
        } // else chdir
        prompt();
    }

    public void run() {
        try {
            writer.write("Backup Professional " + RenteRexGlobals.APPVERSION +
                         " service interface\n\r");
            writer.write("Try 'help' for a list of commands\n\r");
            prompt();
            // A null line means the client closed its input; it ends this loop and then run
            // returns without entering monitor mode.
            String line = reader.readLine();
            while (line != null) {
                if (log.isDebugEnabled()) {
                    log.debug("command:" + line);
                }
                // MONITOR must be the very first exchange to skip loading a selection set, since
                // the node is loaded below for any other line.
                if (line.equals("MONITOR")) {
                    if (log.isDebugEnabled()) {
                        System.out.println("Entering monitor mode");
                    }
                    currentNode = null;
                    break; // while line loop
                }
                // The selection set is loaded lazily, once per connection: the factory's current
                // set is preferred, and a new set built with filterManager is used when the
                // factory has none or its root is null.
                if (currentNode == null) {
                    selectionSet = BackupCoreFactory.getSelectionSet();
                    if (selectionSet != null) {
                        currentNode = selectionSet.getRoot();
                    }
                    if (currentNode == null) {
                        selectionSet = SelectionFileSet.
                            getSelectionSet(null, filterManager);
                        currentNode = selectionSet.getRoot();
                    }
                } // if node
                if (line.equals("help")) {
                    printMenu();
                }
                else if (line.equals("exit")) {
                    // Returning still runs the finally block, which closes the socket.
                    return;
                }
                else if (line.startsWith("node ")) {
                    // The substring keeps the leading space, which doNodeCommand's " STATUS" style
                    // keywords rely on.
                    doNodeCommand(line.substring(line.indexOf(' ')));
                }
                else if (line.equals("save")) {
                    // The whole selectionSet is written, not only currentNode; only an IOException
                    // is reported as a failure.
                    boolean success = false;
                    try {
                        BackupUtils.saveSelectionFileSet(Files.
                            getFile(11),
                                                         selectionSet);
                        success = true;
                    }
                    catch (IOException ex) {
                        writer.write("Could not save backup set\n\r");
                    }
                    if (success) {
                        writer.write("Backup set saved\n\r");
                    }
                    prompt();
                }
                else if (line.startsWith("cd ")) {
                    doChDir(line.substring(line.indexOf(' ')));
                }
                else if (line.equals("ls")) {
                    doListNodes();
                }
                else if (line.startsWith("files")) {
                    // Text after the first space becomes the filter only when the line is longer
                    // than "files "; e.g. "files *.txt" (11 chars, more than 6) gives "*.txt",
                    // while "files" or "files " lists with "*".
                    if (line.length() > "files".length() + 1) {
                        doListFiles(line.substring(line.indexOf(' ') + 1));
                    }
                    else {
                        doListFiles("*");
                    }
                }
                else if (line.equals("backup")) {
                    service.backupNow();
                    writer.write("Backup command issued. Use stat for progress\n\r");
                    prompt();
                }
                else if (line.equals("cancel")) {
                    service.cancelTask();
                    prompt();
                }
                else if (line.equals("stat")) {
                    // Each percentage is value divided by maximum, left at 0 when the maximum is 0
                    // or less, which avoids dividing by zero; e.g. 50 of 200 gives 0.25, which the
                    // percent format shows as 25%.
                    NumberFormat nf = NumberFormat.getPercentInstance();
                    CompoundTask ct = service.getCurrentTask();
                    writer.write("Main task: " + ct.getMessage());
                    float pcent;
                    pcent = 0;
                    if (ct.getMaximum() > 0) {
                        pcent = ( (float) ct.getValue() / (float) ct.getMaximum());
                    }
                    writer.write(" " + nf.format(pcent) + " complete.\n\r");
                    pcent = 0;
                    if (ct.currentMax() > 0) {
                        pcent = ( (float) ct.currentValue() / (float) ct.currentMax());
                    }
                    writer.write("Sub task:" + ct.currentTaskDescription());
                    writer.write(" " + nf.format(pcent) + " complete.\n\r");
                    prompt();
                }
                else if (line.equals("stop")) {
                    // Ends the whole JVM, service included, not only this connection.
                    System.exit(0);
                }
                else if (line.equals("")) {
                    prompt();
                }
                else {
                    writer.write("Invalid command: " + line +
                                 ", try 'help'\n\r");
                    prompt();
                }
                line = reader.readLine();
            } // while line
            if (line == null) { // connection lost
                return;
            }
            // The single byte tells the client that monitor mode has started and command bytes may
            // follow.
            out.write(1);
            // Commands are read one raw byte at a time; -1 means end of stream and also ends the
            // loop.
            int cmd = in.read();
            // 99 ends the monitor session
            while (cmd != BYE &&
                   cmd > -1 &&
                   !Thread.interrupted()) {
                // read is blocking, can't check interruption status
                doCommand(cmd);
                cmd = in.read();
            }
        }
        catch (IOException e) {
            if (log.isDebugEnabled()) {
                log.error(e);
            }
        }
        finally {
            if (log.isDebugEnabled()) {
                log.debug("Closing connection");
            }
            try {
                s.close();
            }
            catch (Exception e) {
                if (log.isDebugEnabled()) {
                    log.error(e);
                }
            }
        }
    } // run

    private String stripNewlines(String input) {
        // Strings with no CR or LF are returned as they are, without running the regex.
        if (input.indexOf('\r') == -1 && input.indexOf('\n') == -1) {
            return input;
        }
        return
            newlinePattern.matcher(input).
            replaceAll(" ");
    }

} // class ServiceComms
