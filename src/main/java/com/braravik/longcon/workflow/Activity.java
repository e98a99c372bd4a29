package com.braravik.longcon.workflow;

/**
 * A workflow activity, named by its identifier.
 */
public interface Activity {

    /**
     * Returns the identifier of the activity.
     *
     * @return the identifier
     */
    String getId();
}
