/*
 * Checks TxnRecordFormatter's output string for each record type. A fixed header (clientId, cxid,
 * zxid, time) gives a known header text, and each case expects that text plus ,operation="..."
 * plus the record part. The date prefix comes from the same DateFormat call the formatter makes,
 * so the expected string matches under any locale or time zone. testTxnType does the shared build,
 * format and compare.
 */
package org.apache.zookeeper.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooDefs.OpCode;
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
import org.apache.jute.BinaryOutputArchive;
import org.apache.jute.Record;
import org.junit.Assert;
import org.junit.Test;

public class TxnRecordFormatterTest {
    /**
     * Prints as 0x1002438fe100000 in the expected header.
     */
    private long clientId = 72097421237157888l;
    private int cxid = 1;
    /**
     * Equals 0x100000001, so the expected header shows epoch=1,count=1.
     */
    private long zxid = 4294967297l;
    private long time = 1446733970606l;
    /**
     * Same formatter call and arguments as appendHeader, so the two strings match on any machine.
     */
    private String date = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG).format(new Date(time));
    private String headerOutput = date + " session=\"0x1002438fe100000(72097421237157888)\",cxid=\"0x1(1)\","
            + "zxid=\"0x100000001(epoch=1,count=1)\"";

    @Test
    public void testFormat_ReturnEmptyString_IfTxnHeaderIsNull() {
        TxnRecordFormatter txnFormatter = new TxnRecordFormatter();
        TxnHeader hdr = null;
        // The record is non-null to show that a null header alone makes the output empty.
        Record txn = new CreateTxn();
        String result = txnFormatter.format(hdr, txn);
        Assert.assertEquals("", result);
    }

    @Test
    public void testFormat_ReturnOnlyHeaderPart_IfRecordIsNull() {
        TxnRecordFormatter txnFormatter = new TxnRecordFormatter();
        // With a null record the output stops right after the operation tag.
        TxnHeader hdr = header(OpCode.closeSession);
        String expectedResult = headerOutput + ",operation=\"closeSession\"";
        String result = txnFormatter.format(hdr, null);
        Assert.assertEquals(expectedResult, result);
    }

    @Test
    public void testFormatCreateTxn() {
        String recordExpectedOputput = ",path=\"/createTest\",data=\"createData\",acl=\""
                + "{{perms=\"cdrwa\",id{id=\"anyone\",scheme=\"world\"}}}\",ephemeral=\"false\",parentCVersion=\"0\"";
        // OPEN_ACL_UNSAFE is expected to print as one world:anyone entry with "cdrwa".
        CreateTxn createTxn = new CreateTxn("/createTest", "createData".getBytes(), ZooDefs.Ids.OPEN_ACL_UNSAFE, false, 0);
        testTxnType(createTxn, OpCode.create, recordExpectedOputput);
    }

    @Test
    public void testFormatCreateContainerTxn() {
        String txnExpectedOputput = ",path=\"/createContainerTest\",data=\"createContainerData\","
                + "acl=\"{{perms=\"cdrwa\",id{id=\"anyone\",scheme=\"world\"}}}\",parentCVersion=\"0\"";
        CreateContainerTxn containerTxn = new CreateContainerTxn("/createContainerTest", "createContainerData".getBytes(), ZooDefs.Ids.OPEN_ACL_UNSAFE, 0);
        testTxnType(containerTxn, OpCode.createContainer, txnExpectedOputput);
    }

    @Test
    public void testFormatDeleteTxn() {
        String txnExpectedOputput = ",path=\"/deletePath\"";
        DeleteTxn deleteTxn = new DeleteTxn("/deletePath");
        testTxnType(deleteTxn, OpCode.delete, txnExpectedOputput);
    }

    @Test
    public void testFormatSetDataTxn() {
        String txnExpectedOputput = ",path=\"/setDataPath\",data=\"setDataData\",version=\"0\"";
        SetDataTxn setData = new SetDataTxn("/setDataPath", "setDataData".getBytes(), 0);
        testTxnType(setData, OpCode.setData, txnExpectedOputput);
    }

    @Test
    public void testFormatSetACLTxn() {
        String txnExpectedOputput = ",path=\"/setAclPath\",acl=\"{{perms=\"cdrwa\",id{id=\"anyone\",scheme=\"world\"}}}\",version=\"1\"";
        SetACLTxn setACLTxn = new SetACLTxn("/setAclPath", ZooDefs.Ids.OPEN_ACL_UNSAFE, 1);
        testTxnType(setACLTxn, OpCode.setACL, txnExpectedOputput);
    }

    @Test
    public void testFormatCheckVersionTxn() {
        String txnExpectedOputput = ",path=\"/checkVersionPath\",version=\"10\"";
        CheckVersionTxn checkVersionTxn = new CheckVersionTxn("/checkVersionPath", 10);
        testTxnType(checkVersionTxn, OpCode.check, txnExpectedOputput);
    }

    @Test
    public void testFormatCreaseSessionTxn() {
        String txnExpectedOputput = ",timeout=\"100\"";
        CreateSessionTxn createSessionTxn = new CreateSessionTxn(100);
        testTxnType(createSessionTxn, OpCode.createSession, txnExpectedOputput);
    }

    @Test
    public void testFormatCloseSessionTxn() {
        String txnExpectedOputput = "";
        // closeSession ignores its record, so any record class gives an empty record part.
        CreateSessionTxn closeSession = new CreateSessionTxn();
        testTxnType(closeSession, OpCode.closeSession, txnExpectedOputput);
    }

    @Test
    public void testFormatErrorTxn() {
        String txnExpectedOputput = ",error=\"123\"";
        ErrorTxn errorTxn = new ErrorTxn(123);
        testTxnType(errorTxn, OpCode.error, txnExpectedOputput);
    }

    @Test
    public void testFormatMultiTxn() throws IOException {
        // The nested entry goes on a new line with one tab, and its operation tag has no leading
        // comma.
        String txnExpectedOputput = System.getProperty("line.separator") + "\toperation=\"delete\",path=\"/deletePath\"";
        DeleteTxn deleteTxn = new DeleteTxn("/deletePath");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        BinaryOutputArchive boa = BinaryOutputArchive.getArchive(baos);
        // Serialised with the jute binary archive so the formatter can read it back through
        // byteBuffer2Record.
        deleteTxn.serialize(boa, "delete");
        ByteBuffer bb = ByteBuffer.wrap(baos.toByteArray());
        // bb.array() returns the very bytes just wrapped.
        Txn txn = new Txn(OpCode.delete, bb.array());
        List<Txn> txns = new ArrayList<Txn>();
        // A sub-operation of a type the formatter does not know is left out.
        txns.add(new Txn(OpCode.createTTL, new byte[0]));
        txns.add(txn);
        MultiTxn multiTxn = new MultiTxn(txns);
        testTxnType(multiTxn, OpCode.multi, txnExpectedOputput);
    }

    protected void testTxnType(Record record, int type, String recordOputput) {
        TxnRecordFormatter txnFormatter = new TxnRecordFormatter();
        TxnHeader hdr = header(type);
        // The operation name comes from TraceFormatter.op2String, as in the formatter.
        String expectedResult = headerOutput + getOperationOutput(hdr) + recordOputput;
        String result = txnFormatter.format(hdr, record);
        Assert.assertEquals(expectedResult, result);
    }

    protected TxnHeader header(int type) {
        return new TxnHeader(clientId, cxid, zxid, time, type);
    }

    protected String getOperationOutput(TxnHeader hdr) {
        return ",operation=\"" + TraceFormatter.op2String(hdr.getType()) + "\"";
    }
}
