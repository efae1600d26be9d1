package com.helpshift.support.flows;

import java.util.Map;

/**
 * Stand-in for a contact-us entry that opens a conversation with the config it carries.
 */
public class ConversationFlow implements Flow {
    public final String label;
    public final Map<String, Object> config;

    public ConversationFlow(String label, Map<String, Object> config) {
        this.label = label;
        this.config = config;
    }
}
