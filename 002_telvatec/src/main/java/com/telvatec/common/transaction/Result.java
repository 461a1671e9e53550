package com.telvatec.common.transaction;

/**
 * Enumeration of results for operation status.
 */
public enum Result
{
    /**
     * Operation succeeded.
     */
    ok,

    /**
     * Quality value does not indicate success.
     */
    badQuality,

    /**
     * Item ID is invalid.
     */
    invalidTag,

    /**
     * Agent ID is invalid.
     */
    invalidAgent,

    /**
     * Credentials are insufficient for operation (e.g. NO_ACCESS).
     */
    unauthorized,

    /**
     * Request accepted.
     */
    requestPending,

    /**
     * The requested action is not supported.
     */
    unsupported,

    /**
     * Badly formed/ill-defined value.
     */
    badSyntax,

    /**
     * The request was rejected (e.g. due to a full request queue).
     */
    rejected;
}
