package com.ixnovio.platform.iab.v3;

/**
 * A failure talking to the billing service. response is the billing response code, or one of the
 * helper's own negative codes (-1001 remote error, -1002 corrupted answer).
 */
public class IABV3Exception extends Exception {

	private static final long serialVersionUID = 1L;

	public final int response;
	public final String message;

	public IABV3Exception(int response, String message) {
		super(message);
		this.response = response;
		this.message = message;
	}
}
