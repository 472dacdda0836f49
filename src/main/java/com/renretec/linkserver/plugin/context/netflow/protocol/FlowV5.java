/*
 * Decodes one fixed-layout NetFlow version 5 flow record from a byte buffer at a given offset into
 * the fields inherited from Flow. It keeps the three 32-bit addresses both as numbers and as
 * strings, and builds source and destination prefixes from each address and its mask. The
 * accessors box the decoded numbers as Long or Address objects. Each getData method packages the
 * router address, the constants 1 and 0, the packet and octet counts, and its own keys into one of
 * the Scheme_Data aggregate types. The constructor rejects a record whose packet and octet counts
 * do not sum to a positive value.
 */
package com.renretec.linkserver.plugin.context.netflow.protocol;

import com.renretec.linkserver.plugin.context.netflow.protocol.misc.Prefix;
import com.renretec.linkserver.plugin.context.netflow.protocol.misc.Scheme_DataASMatrix;
import com.renretec.linkserver.plugin.context.netflow.protocol.misc.Scheme_DataDstAS;
import com.renretec.linkserver.plugin.context.netflow.protocol.misc.Scheme_DataHostMatrix;
import com.renretec.linkserver.plugin.context.netflow.protocol.misc.Scheme_DataInterface;
import com.renretec.linkserver.plugin.context.netflow.protocol.misc.Scheme_DataInterfaceMatrix;
import com.renretec.linkserver.plugin.context.netflow.protocol.misc.Scheme_DataNode;
import com.renretec.linkserver.plugin.context.netflow.protocol.misc.Scheme_DataPrefix;
import com.renretec.linkserver.plugin.context.netflow.protocol.misc.Scheme_DataPrefixMatrix;
import com.renretec.linkserver.plugin.context.netflow.protocol.misc.Scheme_DataProtocol;
import com.renretec.linkserver.plugin.context.netflow.protocol.misc.Scheme_DataSrcAS;

public class FlowV5 extends Flow {

    /**
     * Address of the exporting router as the caller passes it; equals does not compare it.
     */
    String routerIP = "";
    /**
     * Numeric forms of the addresses as read from the record; srcAddr, dstAddr and nextHopRouter
     * hold strings derived from them.
     */
    long binarySrcAddr = 0, binaryDstAddr = 0, binaryNextHop = 0;
    Prefix srcPrefix, dstPrefix;

    /**
     * Reads bytes off through off + 45, so buf must hold at least off + 46 bytes, or the direct
     * index at off + 45 throws ArrayIndexOutOfBoundsException.
     */
    public FlowV5(String RouterIP, byte[] buf, int off) throws NetFlowException {
        routerIP = RouterIP;
        // Each assignment stores the number first and then its string form; addresses, packet and
        // octet counts and times are 4 bytes wide, while interfaces, ports and AS numbers are 2
        // bytes wide.
        srcAddr = Util.str_addr(binarySrcAddr = Util.to_number(buf, off + 0, 4));
        dstAddr = Util.str_addr(binaryDstAddr = Util.to_number(buf, off + 4, 4));
        nextHopRouter = Util.str_addr(binaryNextHop = Util.to_number(buf, off + 8, 4));
        input = Util.to_number(buf, off + 12, 2);
        output = Util.to_number(buf, off + 14, 2);
        dPkts = Util.to_number(buf, off + 16, 4);
        dOctets = Util.to_number(buf, off + 20, 4);
        first = Util.to_number(buf, off + 24, 4);
        last = Util.to_number(buf, off + 28, 4);
        srcPort = (int) Util.to_number(buf, off + 32, 2);
        dstPort = (int) Util.to_number(buf, off + 34, 2);
        // Byte off + 36 is never read. These single bytes are unsigned, as are the masks.
        tcpFlags = buf[off + 37] & 0xFF;
        protocol = buf[off + 38] & 0xFF;
        tos = buf[off + 39] & 0xFF;
        srcAS = Util.to_number(buf, off + 40, 2);
        dstAS = Util.to_number(buf, off + 42, 2);
        srcMask = buf[off + 44] & 0xFF;
        dstMask = buf[off + 45] & 0xFF;

        // The prefixes are built once here and shared, so getSrcPrefix, getDataSrcPrefix and
        // getDataPrefixMatrix all return or pass the same instances.
        srcPrefix = new Prefix(binarySrcAddr, srcMask);
        dstPrefix = new Prefix(binaryDstAddr, dstMask);

        // This check runs only after every field is decoded. For example, 0 packets and 0 octets
        // sum to 0 and are rejected, while 3 packets and 180 octets sum to 183 and pass.
        if (dPkts + dOctets <= 0) throw new NetFlowException("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
    }

    @Override
    public Long getSrcPort() {
        // Each call widens the int port into a new Long.
        return new Long(srcPort);
    }

    @Override
    public Long getDstPort() {
        return new Long(dstPort);
    }

    @Override
    public Long getProto() {
        return new Long(protocol);
    }

    @Override
    public Long getTOS() {
        return new Long(tos);
    }

    @Override
    public Long getSrcAS() {
        return new Long(srcAS);
    }

    @Override
    public Long getDstAS() {
        return new Long(dstAS);
    }

    @Override
    public Address getSrcAddr() {
        // Built from the numeric address rather than the string in srcAddr.
        return new Address(binarySrcAddr);
    }

    @Override
    public Address getDstAddr() {
        return new Address(binaryDstAddr);
    }

    public Address getNextHopRouter() {
        return new Address(binaryNextHop);
    }

    @Override
    public Long getInIf() {
        return new Long(input);
    }

    @Override
    public Long getOutIf() {
        return new Long(output);
    }

    @Override
    public Prefix getSrcPrefix() { return srcPrefix; }

    @Override
    public Prefix getDstPrefix() { return dstPrefix; }

    public Scheme_DataSrcAS getDataSrcAS() {
        // Every getData method passes routerIP, 1L, 0L, dPkts and dOctets first and then its keys;
        // this one is keyed by srcAS alone.
        return new Scheme_DataSrcAS(routerIP,1L,0L,dPkts,dOctets,srcAS);
    }

    public Scheme_DataDstAS getDataDstAS() {
        return new Scheme_DataDstAS(routerIP,1L,0L,dPkts,dOctets,dstAS);
    }

    public Scheme_DataASMatrix getDataASMatrix() {
        return new Scheme_DataASMatrix(routerIP,1L,0L,dPkts,dOctets,srcAS,dstAS);
    }

    public Scheme_DataNode getDataSrcNode() {
        return new Scheme_DataNode(routerIP,1L,0L,dPkts,dOctets,srcAddr);
    }

    public Scheme_DataNode getDataDstNode() {
        return new Scheme_DataNode(routerIP,1L,0L,dPkts,dOctets,dstAddr);
    }

    public Scheme_DataHostMatrix getDataHostMatrix() {
        return new Scheme_DataHostMatrix(routerIP,1L,0L,dPkts,dOctets,srcAddr,dstAddr);
    }

    public Scheme_DataInterface getDataSrcInterface() {
        return new Scheme_DataInterface(routerIP,1L,0L,dPkts,dOctets,input);
    }

    public Scheme_DataInterface getDataDstInterface() {
        return new Scheme_DataInterface(routerIP,1L,0L,dPkts,dOctets,output);
    }

    public Scheme_DataInterfaceMatrix getDataInterfaceMatrix() {
        return new Scheme_DataInterfaceMatrix(routerIP,1L,0L,dPkts,dOctets,input,output);
    }

    public Scheme_DataPrefix getDataSrcPrefix() {
        // Each prefix record pairs the prefix with the AS and interface from the same side: the
        // source prefix with srcAS and input, and the destination prefix with dstAS and output.
        return new Scheme_DataPrefix(routerIP,1L,0L,dPkts,dOctets,srcPrefix,srcAS,input);
    }

    public Scheme_DataPrefix getDataDstPrefix() {
        return new Scheme_DataPrefix(routerIP,1L,0L,dPkts,dOctets,dstPrefix,dstAS,output);
    }

    public Scheme_DataPrefixMatrix getDataPrefixMatrix() {
        return new Scheme_DataPrefixMatrix(routerIP,1L,0L,dPkts,dOctets,srcPrefix,srcAS,input,dstPrefix,dstAS,output);
    }

    public Scheme_DataProtocol getDataProtocol() {
        // Passes the flow itself rather than chosen keys.
        return new Scheme_DataProtocol(routerIP,1L,0L,dPkts,dOctets,this);
    }

    /**
     * Because the parameter is typed FlowV5, this overloads Object.equals, and calls made through
     * an Object reference do not reach it. It compares each decoded numeric field but not routerIP
     * or the string addresses, which follow from the compared numbers.
     */
    public boolean equals(FlowV5 b) {
        if (dOctets != b.dOctets) return false;
        if (dPkts != b.dPkts) return false;
        if (binaryDstAddr != b.binaryDstAddr) return false;
        if (dstAS != b.dstAS) return false;
        if (dstMask != b.dstMask) return false;
        if (dstPort != b.dstPort) return false;
        if (first != b.first) return false;
        if (input != b.input) return false;
        if (last != b.last) return false;
        if (binaryNextHop != b.binaryNextHop) return false;
        if (output != b.output) return false;
        if (protocol != b.protocol) return false;
        if (binarySrcAddr != b.binarySrcAddr) return false;
        if (srcAS != b.srcAS) return false;
        if (srcMask != b.srcMask) return false;
        if (srcPort != b.srcPort) return false;
        if (tcpFlags != b.tcpFlags) return false;
        if (tos != b.tos) return false;

        return true;
    }

    @Override
    public void show(long sysUptime, long unix_secs, long unix_nsecs, long flow_sequence, long engine_type,
            long engine_id) {
        // The export header values come in as arguments because a flow record holds none of them.
        // Several values print without labels, so their meaning comes only from the order of the
        // lines.
        System.out.println("------------");
        System.out.println("Router: " + routerIP);
        System.out.println("SysUptime: " + sysUptime);
        System.out.println( unix_secs);
        System.out.println(unix_nsecs);

        System.out.println("Flow sequence: " + flow_sequence);
        System.out.println((int) engine_type);
        System.out.println((int) engine_id);

        System.out.println("Source address: " + srcAddr + " : " + srcPort);
        System.out.println("Source mask: " + srcMask);
        System.out.println("Destination address: " + dstAddr + " : " + dstPort);
        System.out.println("Destination mask: " + dstMask);

        System.out.println("Next hop: " + nextHopRouter);


        System.out.println((int) input);
        System.out.println((int) output);

        System.out.println("Packets: " + dPkts);
        System.out.println("Octets" + dOctets);
        System.out.println(first);
        System.out.println(last);

        System.out.println(tcpFlags);
        System.out.println(protocol);
        System.out.println(tos);
        System.out.println((int) srcAS);
        System.out.println((int) dstAS);
    }
}
