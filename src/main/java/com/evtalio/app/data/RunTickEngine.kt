package com.evtalio.app.data

import com.evtalio.core.outreach.OutreachConfig

/** The send engine's configuration for one tick, built from these settings. */
fun OutreachSettings.runTickEngine(): OutreachConfig = config()
