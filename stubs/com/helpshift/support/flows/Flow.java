package com.helpshift.support.flows;

/**
 * Stand-in for an entry of Helpshift's contact-us menu.
 */
public interface Flow {
}
