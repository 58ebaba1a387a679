/*
 * Names the five job states with their text labels, mapped both ways by toString and fromLabel.
 */
package com.obvivio.sforcecloud.adapter.sforce;

public enum JobState
{
    /**
     * The NOTPROCESSED label contains a space, so it differs from the constant name.
     */
    QUEUED("Queued"), INPROGRESS("InProgress"), COMPLETED("Completed"), FAILED(
            "Failed"), NOTPROCESSED("Not Processed");

    private final String label;

    private JobState(String label)
    {
        this.label = label;
    }

    @Override
    public String toString()
    {
        return label;
    }

    public static JobState fromLabel(String s)
    {
        JobState ret = null;
        // Only exact, case-sensitive label matches succeed; other text returns null and a null
        // argument throws NullPointerException.
        if (s.equals(QUEUED.toString()))
            ret = QUEUED;
        else if (s.equals(INPROGRESS.toString()))
            ret = INPROGRESS;
        else if (s.equals(COMPLETED.toString()))
            ret = COMPLETED;
        else if (s.equals(FAILED.toString()))
            ret = FAILED;
        else if (s.equals(NOTPROCESSED.toString()))
            ret = NOTPROCESSED;
        return ret;
    }
}
