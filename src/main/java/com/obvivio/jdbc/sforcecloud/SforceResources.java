package com.obvivio.jdbc.sforcecloud;

/**
 * The anchor of the engine's build properties: cloud.properties beside this class (buildid), which
 * CloudConnection.getServerVersion reports.
 */
public class SforceResources
{
}
