/*
 * Declares an empty package-private class with no members or behaviour.
 */
package com.obvivio.sforcecloud.sql;

class DdfClosure {}
