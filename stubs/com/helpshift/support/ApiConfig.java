package com.helpshift.support;

import com.helpshift.support.flows.Flow;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Helpshift's screen options: toMap gives the values that were set.
 */
public class ApiConfig {
    private final Map<String, Object> values;
    public final Metadata customMetadata;
    public final List<Flow> customContactUsFlows;

    private ApiConfig(Builder builder) {
        values = new HashMap<>(builder.values);
        customMetadata = builder.customMetadata;
        customContactUsFlows = builder.customContactUsFlows;
    }

    public Map<String, Object> toMap() {
        return new HashMap<>(values);
    }

    public static class Builder {
        private final Map<String, Object> values = new HashMap<>();
        private Metadata customMetadata;
        private List<Flow> customContactUsFlows;

        public Builder setRequireEmail(boolean require) {
            values.put("requireEmail", require);
            return this;
        }

        public Builder setShowSearchOnNewConversation(boolean show) {
            values.put("showSearchOnNewConversation", show);
            return this;
        }

        public Builder setShowConversationResolutionQuestion(boolean show) {
            values.put("showConversationResolutionQuestion", show);
            return this;
        }

        public Builder setEnableContactUs(Integer enableContactUs) {
            values.put("enableContactUs", enableContactUs);
            return this;
        }

        public Builder setCustomMetadata(Metadata metadata) {
            customMetadata = metadata;
            return this;
        }

        public Builder setExtras(Map<String, Object> extras) {
            values.putAll(extras);
            return this;
        }

        public Builder setCustomContactUsFlows(List<Flow> flows) {
            customContactUsFlows = flows;
            return this;
        }

        public ApiConfig build() {
            return new ApiConfig(this);
        }
    }
}
