/*
 * Renders a transaction header and its record as one line of text. The line starts with a
 * locale-formatted date, then comma-separated tag="value" pairs for session, cxid, zxid and
 * operation, then the record's own fields. format resets the shared buffer, comma flag and
 * indentation, writes the header and operation, then hands the record to appendRecord.
 * appendRecord picks typed field appenders by op code. For a multi transaction it decodes each
 * entry and renders it on its own indented line. All three pieces of state are instance fields
 * reset by each format call, so calls on one instance must not overlap.
 */
package org.apache.zookeeper.server;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import org.apache.zookeeper.ZooDefs.OpCode;
import org.apache.zookeeper.ZooDefs.Perms;
import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.server.util.ZxidUtils;
import org.apache.zookeeper.txn.CheckVersionTxn;
import org.apache.zookeeper.txn.CreateContainerTxn;
import org.apache.zookeeper.txn.CreateSessionTxn;
import org.apache.zookeeper.txn.CreateTxn;
import org.apache.zookeeper.txn.DeleteTxn;
import org.apache.zookeeper.txn.ErrorTxn;
import org.apache.zookeeper.txn.MultiTxn;
import org.apache.zookeeper.txn.SetACLTxn;
import org.apache.zookeeper.txn.SetDataTxn;
import org.apache.zookeeper.txn.Txn;
import org.apache.zookeeper.txn.TxnHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.apache.jute.Record;

public class TxnRecordFormatter {
    private static final Logger LOG = LoggerFactory.getLogger(TxnRecordFormatter.class);
    /**
     * Output buffer, replaced at the start of every format call; it is null before the first call,
     * so the append helpers only work from inside format.
     */
    private StringBuffer sb;
    /**
     * True until the first tag of the current line is written; appendCommaUnlessFirst reads and
     * clears it, and each nested multi line sets it back.
     */
    private boolean isFirst = true;
    /**
     * Depth of multi nesting, used as the count of tabs written before each nested line.
     */
    private int indentation;

    private void append(String s) {
        sb.append(s);
    }

    private void appendOperation(int op) {
        appendString("operation", TraceFormatter.op2String(op));
    }

    private void appendPath(String path) {
        appendString("path", path);
    }

    private void appendEphermal(boolean ephermal) {
        appendString("ephemeral", Boolean.toString(ephermal));
    }

    private void appendParentCVersion(int parentCVersion) {
        appendString("parentCVersion", Integer.toString(parentCVersion));
    }

    private void appendVersion(int version) {
        appendString("version", Integer.toString(version));
    }

    private void appendTimeout(int timeOut) {
        appendString("timeout", Integer.toString(timeOut));
    }

    private void appendError(int error) {
        appendString("error", Integer.toString(error));
    }

    private void appendHeader(TxnHeader hdr) {
        // Short date with long time in the JVM's default locale and time zone, followed by a space
        // rather than a comma; isFirst is still true here, so the session tag gets no leading
        // comma.
        String date = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG).format(new Date(hdr.getTime()));
        append(date + " ");
        appendString("session", getHexAndLong(hdr.getClientId()));
        appendString("cxid", getHexAndLong(hdr.getCxid()));
        // The zxid is shown as hex plus its epoch/counter split, e.g. 4294967297 gives
        // 0x100000001(epoch=1,count=1).
        appendString("zxid", getHex(hdr.getZxid()));
    }

    private static String getHex(long value) {
        return String.format("0x%s(%s)", Long.toHexString(value), getEpochAndCount(value));
    }

    private static String getEpochAndCount(long zxid) {
        return "epoch=" + ZxidUtils.getEpochFromZxid(zxid) + ",count=" + ZxidUtils.getCounterFromZxid(zxid);
    }

    private static String getPermString(int perms) {
        StringBuilder p = new StringBuilder();
        // Letters always come out in the fixed order c, d, r, w, a whatever the bit order; no bits
        // gives an empty string and all five gives "cdrwa".
        if ((perms & Perms.CREATE) != 0) p.append('c');
        if ((perms & Perms.DELETE) != 0) p.append('d');
        if ((perms & Perms.READ) != 0) p.append('r');
        if ((perms & Perms.WRITE) != 0) p.append('w');
        if ((perms & Perms.ADMIN) != 0) p.append('a');
        return p.toString();
    }

    private static String getHexAndLong(long value) {
        // Hex then decimal, e.g. 1 gives 0x1(1).
        return "0x" + Long.toHexString(value) + "(" + value + ")";
    }

    /**
     * Casts the record to the class that matches the op code, so a record of another class for
     * that code throws ClassCastException. Unknown codes are logged and add no fields.
     */
    private void appendRecord(Record r, int type) {
        switch (type) {
        case OpCode.createSession:
            CreateSessionTxn createSessionTxn = (CreateSessionTxn) r;
            appendTimeout(createSessionTxn.getTimeOut());
            break;
        // closeSession has no fields, so only the header and operation are written.
        case OpCode.closeSession:
            break;
        case OpCode.create: {
            CreateTxn createTxn = (CreateTxn) r;
            appendPath(createTxn.getPath());
            appendData(createTxn.getData());
            appendACL(createTxn.getAcl());
            appendEphermal(createTxn.getEphemeral());
            appendParentCVersion(createTxn.getParentCVersion());
            break;
        }
        case OpCode.createContainer: {
            CreateContainerTxn createCTxn = (CreateContainerTxn) r;
            appendPath(createCTxn.getPath());
            appendData(createCTxn.getData());
            appendACL(createCTxn.getAcl());
            appendParentCVersion(createCTxn.getParentCVersion());
            break;
        }
        case OpCode.delete: {
            DeleteTxn deleteTxn = (DeleteTxn) r;
            appendPath(deleteTxn.getPath());
            break;
        }
        case OpCode.setData: {
            SetDataTxn setDataTxn = (SetDataTxn) r;
            appendPath(setDataTxn.getPath());
            appendData(setDataTxn.getData());
            appendVersion(setDataTxn.getVersion());
            break;
        }
        case OpCode.setACL: {
            SetACLTxn setACLTxn = (SetACLTxn) r;
            appendPath(setACLTxn.getPath());
            appendACL(setACLTxn.getAcl());
            appendVersion(setACLTxn.getVersion());
            break;
        }
        case OpCode.error: {
            ErrorTxn errorTxn = (ErrorTxn) r;
            appendError(errorTxn.getErr());
            break;
        }
        case OpCode.check: {
            CheckVersionTxn checkVersionTxn = (CheckVersionTxn) r;
            appendPath(checkVersionTxn.getPath());
            appendVersion(checkVersionTxn.getVersion());
            break;
        }
        case OpCode.multi: {
            MultiTxn multiTxn = (MultiTxn) r;
            // Raised before the loop so each nested line gets one more tab, and lowered after it.
            indentation += 1;
            for (Txn txn : multiTxn.getTxns()) {
                ByteBuffer bb = ByteBuffer.wrap(txn.getData());
                Record record = null;
                // Only these six sub-types are decoded; any other, setACL and multi included, is
                // logged and skipped with no line written. Because multi is not decoded, recursion
                // goes at most one level deep.
                switch (txn.getType()) {
                case OpCode.create:
                    record = new CreateTxn();
                    break;
                case OpCode.delete:
                    record = new DeleteTxn();
                    break;
                case OpCode.setData:
                    record = new SetDataTxn();
                    break;
                case OpCode.error:
                    record = new ErrorTxn();
                    break;
                case OpCode.check:
                    record = new CheckVersionTxn();
                    break;
                case OpCode.createContainer:
                    record = new CreateContainerTxn();
                    break;
                default:
                    LOG.error("Wrong multi operation type {}", TraceFormatter.op2String(txn.getType()));
                    continue;
                }
                try {
                    // Deserialising before writing the line break means an entry that fails to
                    // decode leaves no empty line behind.
                    ByteBufferInputStream.byteBuffer2Record(bb, record);
                    sb.append(System.getProperty("line.separator"));
                    for (int i = 0; i < indentation; i++) {
                        sb.append("\t");
                    }
                    // Reset so the nested line begins with operation= and no comma.
                    isFirst = true;
                    appendOperation(txn.getType());
                    appendRecord(record, txn.getType());
                } catch (IOException ex) {
                    LOG.error("Faile to deserialize the record", ex);
                }
            }
            indentation -= 1;
            break;
        }
        default:
            LOG.error("Operation '{}' is not handeled. It is skipped.", TraceFormatter.op2String(type));
            break;
        }
    }

    /**
     * A null header gives an empty string even when a record is given; a null record gives only
     * the header and operation.
     */
    public String format(TxnHeader hdr, Record txn) {
        if (null == hdr) {
            return "";
        }
        sb = new StringBuffer();
        isFirst = true;
        indentation = 0;
        appendHeader(hdr);
        appendOperation(hdr.getType());
        if (null != txn) {
            appendRecord(txn, hdr.getType());
        }
        return sb.toString();
    }

    private void appendCommaUnlessFirst() {
        // Every tag after the first on a line is preceded by a comma.
        if (!isFirst) {
            sb.append(",");
        }
        isFirst = false;
    }

    private void appendString(String tag, String data) {
        appendCommaUnlessFirst();
        sb.append(tag);
        sb.append("=\"");
        sb.append(data);
        sb.append("\"");
    }

    private void appendData(byte[] b) {
        appendString("data", getData(b));
    }

    private String getData(byte[] b) {
        // Null data prints the same as an empty array.
        if (null == b) {
            return "";
        }
        try {
            // UTF-8 is always present on the Java platform, so the catch branch does not run in
            // practice; malformed bytes are replaced, not rejected.
            return new String(b, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LOG.error("Failed to decode data with UTF-8 encoding", e);
            return "";
        }
    }

    /**
     * Builds nested braces, e.g. world:anyone with all permissions gives
     * {{perms="cdrwa",id{id="anyone",scheme="world"}}}. An empty list gives {}, and a null list
     * throws NullPointerException in the loop. The result is then wrapped in acl="..." with its
     * inner quotes left as they are.
     */
    private void appendACL(List<ACL> acl) {
        StringBuffer aclBuffer = new StringBuffer();
        boolean first = true;
        aclBuffer.append("{");
        for (ACL a : acl) {
            if (first) {
                first = false;
            } else {
                aclBuffer.append(",");
            }
            aclBuffer.append("{");
            String perms = getPermString(a.getPerms());
            aclBuffer.append("perms=\"" + perms + "\",id{");
            aclBuffer.append("id=\"" + a.getId().getId() + "\",scheme=\"");
            aclBuffer.append(a.getId().getScheme());
            aclBuffer.append("\"");
            aclBuffer.append("}");
            aclBuffer.append("}");
        }
        aclBuffer.append("}");
        appendString("acl", aclBuffer.toString());
    }
}
