package com.ellelor.communication.ins;

import com.ellelor.communication.base.protocol.BaseCommProtocol;

/** Hands over the protocol an instruction set talks through. */
public interface GetBaseCommProtocolCallback {

    BaseCommProtocol getBaseCommProtocol();
}
