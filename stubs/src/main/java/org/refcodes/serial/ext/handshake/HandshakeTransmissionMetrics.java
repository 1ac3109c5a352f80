// Stand-in for the REFCODES handshake transmission metrics, which the registry does not serve at the version this code uses.
package org.refcodes.serial.ext.handshake;

public class HandshakeTransmissionMetrics {

	private final long _acknowledgeTimeoutMillis;
	private final int _acknowledgeRetryNumber;
	private final long _replyTimeoutMillis;
	private final int _replyRetryNumber;

	public HandshakeTransmissionMetrics( long aAcknowledgeTimeoutMillis, int aAcknowledgeRetryNumber, long aReplyTimeoutMillis, int aReplyRetryNumber ) {
		_acknowledgeTimeoutMillis = aAcknowledgeTimeoutMillis;
		_acknowledgeRetryNumber = aAcknowledgeRetryNumber;
		_replyTimeoutMillis = aReplyTimeoutMillis;
		_replyRetryNumber = aReplyRetryNumber;
	}

	public long getAcknowledgeTimeoutMillis() {
		return _acknowledgeTimeoutMillis;
	}

	public int getAcknowledgeRetryNumber() {
		return _acknowledgeRetryNumber;
	}

	public long getReplyTimeoutMillis() {
		return _replyTimeoutMillis;
	}

	public int getReplyRetryNumber() {
		return _replyRetryNumber;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [acknowledgeTimeoutMillis=" + _acknowledgeTimeoutMillis + ", acknowledgeRetryNumber=" + _acknowledgeRetryNumber + ", replyTimeoutMillis=" + _replyTimeoutMillis + ", replyRetryNumber=" + _replyRetryNumber + "]";
	}
}
