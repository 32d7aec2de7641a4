/*
 * Stand-in for the cloud object-storage SDK (com.tencent.cos.xml), which no registry serves.
 * Only the Builder members CloudSetup calls; the built config holds nothing.
 */
package com.tencent.cos.xml;

public class CosXmlServiceConfig {

    public static class Builder {
        private String appid;
        private String region;
        private boolean debuggable;

        public Builder setAppidAndRegion(String appid, String region) {
            this.appid = appid;
            this.region = region;
            return this;
        }

        public Builder setDebuggable(boolean debuggable) {
            this.debuggable = debuggable;
            return this;
        }

        public CosXmlServiceConfig builder() {
            return new CosXmlServiceConfig();
        }
    }
}
