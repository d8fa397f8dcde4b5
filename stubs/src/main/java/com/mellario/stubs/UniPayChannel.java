package com.mellario.stubs;

import com.mellario.pay.maxture.tools.PayXmlInfo;

/** Stand-in pay channel keyed by the table's paycodeuni entries (see PayChannel). */
public class UniPayChannel extends PayChannel {

	public UniPayChannel() {
		super("101");
	}

	@Override
	protected String payCode(String payPoint) {
		return PayXmlInfo.getUniPayCode(payPoint);
	}
}
