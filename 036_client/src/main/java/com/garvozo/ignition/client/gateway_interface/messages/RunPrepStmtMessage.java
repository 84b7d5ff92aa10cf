package com.garvozo.ignition.client.gateway_interface.messages;

import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.common.Base64;


/**
 * Utility for creating an RPC Message to run a prepared statement. The arguments are encoded as an
 * array of objects instead of strings.
 */
public class RunPrepStmtMessage extends MessageBuilder {

	/**
	 * The funcId and query args must come first, since they start the buffer and set the fixed
	 * message type 199.
	 */
	public RunPrepStmtMessage(String query) {
		super(199);
		this.arg("funcId", "RunPrepStmt");
		this.arg("query", query);
	}

	/**
	 * Adds the values for each argument in the query. Internally serializes them as an encoded array of
	 * objects.
	 *
	 * @param args the query arguments
	 * @throws GatewayException if the arguments can't be encoded
	 * @return self
	 */
	public RunPrepStmtMessage queryArgs(Object... args) throws GatewayException {
		// All args are serialized together into a single Base64 string, so the receiving side must
		// decode them as one Object array.
		try {
			String encoded = Base64.encodeObject(args);
			this.arg("encodedArgs", encoded);

			return this;
	
		} catch (IllegalArgumentException e) {
			// Encoding fails when an argument can't be serialized; it is reported as gateway error
			// code 202.
			throw new GatewayException(202, "Unable to encode arguments.", e);
		}
	}

	public RunPrepStmtMessage database(String database) {
		this.arg("dsn", database);
		return this;
	}

	public RunPrepStmtMessage transactionId(String txId) {
		this.arg("txId", txId);
		return this;
	}

	public RunPrepStmtMessage getIds(boolean getIds) {
		this.arg("returnId", Boolean.toString(getIds));
		return this;
	}

	public RunPrepStmtMessage skipAudit(boolean skipAudit) {
		this.arg("skipAudit", Boolean.toString(skipAudit));
		return this;
	}

	/**
	 * Requires connection mode 3, stricter than the base default of 0.
	 */
	@Override
	public int getMinConnectionMode() {
		return 3;
	}
}
