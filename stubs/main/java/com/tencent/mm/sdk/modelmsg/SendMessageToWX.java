package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * Stand-in for the WeChat SDK (no registry serves it): a message sent to a chat or the timeline.
 */
public class SendMessageToWX {

    public static class Req extends BaseReq {
        public static final int WXSceneSession = 0;
        public static final int WXSceneTimeline = 1;

        public int scene;
        public WXMediaMessage message;

        @Override
        public int getType() {
            return 2;
        }
    }
}
