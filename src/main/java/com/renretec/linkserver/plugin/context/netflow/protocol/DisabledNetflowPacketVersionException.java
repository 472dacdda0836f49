/*
 * NetFlowParsingException raised for a NetFlow packet version that is disabled, carrying only a
 * message.
 */
package com.renretec.linkserver.plugin.context.netflow.protocol;

import com.renretec.linkserver.plugin.context.netflow.NetFlowParsingException;

public class DisabledNetflowPacketVersionException extends NetFlowParsingException {
    public DisabledNetflowPacketVersionException(String message) {
        super(message);
    }
}
