package com.tencent.mm.sdk.modelmsg;

/**
 * Stand-in for the WeChat SDK (no registry serves it): the media and thumbnail of a message.
 */
public class WXMediaMessage {

    public WXImageObject mediaObject;
    public byte[] thumbData;
}
