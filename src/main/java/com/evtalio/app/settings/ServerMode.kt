package com.evtalio.app.settings

/** Values of the stored `mode` setting; every reader compares with "server". */
object ServerMode {
    /** On-device (standalone) search, the default. */
    const val OFFLINE = "standalone"
}
