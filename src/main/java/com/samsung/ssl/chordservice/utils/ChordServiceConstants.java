package com.samsung.ssl.chordservice.utils;

/**
 * Shared constants of the chord service.
 */
public class ChordServiceConstants {
	/** User ID reserved for unassigned users. */
    public static final int UNASSIGNED_USER_ID = 0;
    /** User ID reserved for broadcasting. */
    public static final int BROADCAST_USER_ID = -1;
    /** The min reserved ID number. */
    public static final int MIN_RESERVED_ID = -1;
    /** The max reserved ID number. */
    public static final int MAX_RESERVED_ID = 0;

    /** Extra bundle and intent keys */
    public static final String EXTRA_RECONNECT = "smeshnet_reconnect";
    /**
     * Senders and receivers of these extras must use the same strings, so changing a value breaks
     * any intent or bundle built with the old one.
     */
    public static final String EXTRA_HOST_ADDRESS = "smeshnet_host_address";
    public static final String EXTRA_HOST_PORT = "smeshnet_host_port";
    public static final String EXTRA_SESSION_ID = "smeshnet_sessionid";
    public static final String EXTRA_SESSION_NAME = "smeshnet_session_name";

    /** Port value meaning the default port is used. */
    public final static int USE_DEFAULT_PORT = -1;

    /** Size of an individual block, in bytes, to transfer in a file transfer */
    public final static int FILE_BLOCK_SIZE = 60000;
}
