/*
 * Job states written into and read from job info XML, each carrying the exact label used there,
 * which toString returns.
 */
package com.obvivio.sforcecloud.adapter.sforce;

public enum JobState2
{
    OPEN("Open"),
    CLOSED("Closed"),
    ABORTED("Aborted"),
    FAILED("Failed");
 
    private final String name;
   
    private JobState2 (String _name)
    {
       name = _name;
    }
   
    public String toString()
    {
       return name;
    }
    
    /**
     * Matches the label exactly, with case counted; unknown text returns null, and a null argument
     * throws NullPointerException.
     */
    public static JobState2 fromString (String s)
    {
        JobState2 jobState = null;
        if (s.equals(JobState2.OPEN.toString()))
        {
            jobState = JobState2.OPEN;
        }
        else if (s.equals(JobState2.CLOSED.toString()))
        {
            jobState = JobState2.CLOSED;
        }
        else if (s.equals(JobState2.FAILED.toString()))
        {
            jobState = JobState2.FAILED;
        }
        else if (s.equals(JobState2.ABORTED.toString()))
        {
            jobState = JobState2.ABORTED;
        }
        return jobState;
    }

}
