/*
 * Hands out sequence values by sending each getSeq request through a redundancy manager instead of
 * reading the datasource directly. Each request travels as a GetSeqCommand under one protocol
 * name. The constructor registers this object as the receiver for that name, and receiveCall
 * answers such commands from the wrapped local DBInterface. On the calling side, any failure is
 * rethrown as a ClusterSQLException that names the sequence.
 */
package com.garvozo.ignition.gateway.localdb;

import com.garvozo.ignition.common.messages.MessageReceiver;
import com.garvozo.ignition.gateway.redundancy.RedundancyManager;

import java.io.Serializable;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

@Deprecated
public class LocalDBClusterFacade extends DatasourceDBInterface implements MessageReceiver {

    private static final String _PROTOCOL = "DB_SEQ_PROTOCOL";

    DBInterface localInterface;
    RedundancyManager cluster;

    Logger log = Logger.getLogger(getClass());

    public LocalDBClusterFacade(RedundancyManager cluster, DataSource datasource, DBInterface localInterface) {
        super(datasource);
        this.localInterface = localInterface;
        this.cluster = cluster;
        cluster.addMessageReceiver(_PROTOCOL, this);
    }

    @Override
    public long getSeq(String seqName) throws SQLException {
        try {
            // The reply is cast to Long and unboxed on return, so a null reply or one of another
            // type also throws inside this try and gets wrapped.
            Long value = (Long)cluster.executeTask(_PROTOCOL, new GetSeqCommand(seqName));
            return value;
        } catch (Exception e) {
            throw new ClusterSQLException("Error getting sequence value for sequence \"" + seqName + "\"", e);
        }
    }

    public Serializable receiveCall(Serializable msg) throws Exception {
        // Assumes each call under this protocol carries a GetSeqCommand; any other payload throws
        // ClassCastException back to the caller.
        GetSeqCommand command = (GetSeqCommand)msg;
        log.debug("Handling getSeq(\"" + command.seqName + "\")");
        return localInterface.getSeq(command.seqName);
    }

    public void receiveMessage(Serializable msg) {
        // TODO listen for messages for duplicate sequence names? Track last index for sequence?
    }

    public static class GetSeqCommand implements Serializable {

        static final long serialVersionUID = 1L;

        String seqName;

        public GetSeqCommand(String seqName) {
            this.seqName = seqName;
        }
    }

}
