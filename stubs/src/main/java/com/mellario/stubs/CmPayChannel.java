package com.mellario.stubs;

import com.mellario.pay.maxture.tools.PayXmlInfo;

/** Stand-in pay channel keyed by the table's cm_paypoint entries (see PayChannel). */
public class CmPayChannel extends PayChannel {

	public CmPayChannel() {
		super("0110");
	}

	@Override
	protected String payCode(String payPoint) {
		return PayXmlInfo.getCmPayPoint(payPoint);
	}
}
